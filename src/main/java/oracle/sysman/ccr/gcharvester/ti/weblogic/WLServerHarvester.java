/*
 * Builds harvester metadata for weblogic_j2eeserver targets. createWLSnapshotMD creates a snapshot
 * descriptor and passes it to addWLMetrics. addWLMetrics registers ten table-backed historical
 * metrics, each listing the columns to harvest, plus one periodic association metric.
 * getWLAssocMetric separately builds an association metric whose rows come from the SQL in
 * WLSERVER_ASSOC_QUERY_NEW, bound to a server's target name and type.
 */
package oracle.sysman.ccr.gcharvester.ti.weblogic;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;

import org.apache.log4j.Category;

public class WLServerHarvester
{
  private static final Category s_log;
  /**
   * Yields four columns per row: ASSOCIATION_TYPE fixed to member_of, TARGET_NAME, TARGET_TYPE,
   * and TARGET_PROPERTY, which is the domain's MachineName and WebLogicHome joined by a colon.
   * isJRFApplicable is read from the domain reached through mgmt_flat_target_assoc. With that
   * value true, a domain named /a/b has text b after the second slash, which instr finds first at
   * position 4, giving /Farm_b; a cluster uses only the segment between the second and third
   * slash. Because instr returns the first match, an earlier repeat of that text moves the start.
   * Otherwise the name is the substring from the second slash, /b here.
   */
  private static final String WLSERVER_ASSOC_QUERY_NEW = "SELECT 'member_of' as ASSOCIATION_TYPE,\n -- check isJRFApplicable property for the domain target\n(CASE WHEN isJRFApp.property_value = 'true'\n           -- case when the isJRFApplicable property value is true\n           THEN\n             -- case when the associated target is weblogic domain\n            (CASE WHEN assocTgt.target_type = 'weblogic_domain'\n                THEN ( '/Farm_' || substr(assocTgt.target_name,\n                    instr(assocTgt.target_name,\n                          substr(assocTgt.target_name,\n                                 instr(assocTgt.target_name, '/', 1, 2) + 1\n                                )\n                         )\n                   )\n )\n                -- case when the associated target is weblogic cluster\n                ELSE ( '/Farm_' || substr(assocTgt.target_name,\n                    instr(assocTgt.target_name,\n                          substr(assocTgt.target_name,\n                                 instr(assocTgt.target_name, '/', 1, 2) + 1 ,\n                                 instr(assocTgt.target_name, '/', 1, 3) - instr(assocTgt.target_name, '/', 1, 2) - 1\n                                )\n                         )\n                   )\n )\n              END)\n             -- case when isJRFApplicable property value is false\n             ELSE ( substr(assocTgt.target_name, \n       instr(assocTgt.target_name, '/', 1, 2)\n      )\n )\n            END) TARGET_NAME,\n assocTgt.target_type as TARGET_TYPE, trgtProp1.property_value || ':' || trgtProp.property_value as TARGET_PROPERTY\nFROM mgmt_targets assocTgt, mgmt_targets srvrTgt, gc_assoc_instances tgtAssoc, mgmt_target_properties trgtProp,\n     mgmt_targets domain, mgmt_target_properties isJRFApp, mgmt_flat_target_assoc domainAssocs, mgmt_target_properties trgtProp1\nWHERE srvrTgt.target_name = :tn\n  and srvrTgt.target_type = :tt\n  and tgtAssoc.dest_me_guid = srvrTgt.target_guid\n  and assocTgt.target_type in ('weblogic_domain', 'weblogic_cluster')\n  and assocTgt.target_guid = tgtAssoc.source_me_guid\n  and tgtAssoc.assoc_type = 'app_composite_contains'\n  and domainAssocs.assoc_target_guid = srvrTgt.target_guid\n  and domain.target_guid = domainAssocs.source_target_guid\n  and domain.target_type = 'weblogic_domain'\n  and isJRFApp.target_guid = domain.target_guid\n  and isJRFApp.property_name = 'isJRFApplicable'\n  and trgtProp.target_guid = domain.target_guid\n  and trgtProp.property_name = 'WebLogicHome'\n  and trgtProp1.target_guid = domain.target_guid\n  and trgtProp1.property_name = 'MachineName'\n";

  /**
   * Returns a new descriptor on each call, already filled by addWLMetrics, so callers need no
   * further setup.
   */
  public static HarvesterSnapshotMD createWLSnapshotMD()
  {
    HarvesterSnapshotMD snapshotMD = new HarvesterSnapshotMD("weblogic_j2eeserver", "weblogic_j2eeserver_config", "weblogic_j2eeserver", "weblogic_j2eeserver_config");
    addWLMetrics(snapshotMD);
    return snapshotMD;
  }

  /**
   * Each block registers one MGMT_WEBLOGIC_* table as an ECM_HISTORICAL metric with 0.0 as the
   * float argument. Its single OCM metric gets a name, a two-entry array holding null and the
   * table name, and the list of columns to collect.
   */
  private static void addWLMetrics(HarvesterSnapshotMD snapshotMD)
  {
    // tableName is reassigned before each block, so the same value feeds both the EM metric and
    // the second entry of its OCM array; keep the two in step when adding a table.
    String tableName = null;
    tableName = "MGMT_WEBLOGIC_SERVER";
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("Server", new String[] { null, tableName }, new String[] { "ListenPort", "AdministrationPort", "NativeIOEnabled", "MaxOpenSocketCount", "StuckThreadMaxTime", "StuckThreadTimerInterval", "AcceptBacklog", "LoginTimeout", "ManagedServerIndEnabled", "LowMemGCThreshold", "LowMemGranularityLevel", "LowMemorySampleSize", "LowMemTimeInterval", "SSLListenPort", "SSLLoginTimeout", "ClusterName", "ClusterWeight", "MachineName" })
    }));
    tableName = "MGMT_WEBLOGIC_RESOURCECONFIG";
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("ResourceConfig", new String[] { null, tableName }, new String[] { "StartHeap", "MaxHeap" })
    }));
    tableName = "MGMT_WEBLOGIC_VIRTUALHOST";
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("VirtualHost", new String[] { null, tableName }, new String[] { "Name", "DeploymentOrder", "FrontendHost", "FrontendHTTPPort", "FrontendHTTPSPort", "VirtualHostNames", "NetworkAccessPoint", "LogFileName", "LoggingEnabled", "MaxPostSize" })
    }));
    tableName = "MGMT_WEBLOGIC_JOLTCONNPOOL";
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("JoltConnectionPool", new String[] { null, tableName }, new String[] { "Name", "PrimaryAddresses", "FailoverAddresses", "MinimumPoolSize", "MaximimPoolSize", "RecvTimeout" })
    }));
    tableName = "MGMT_WEBLOGIC_WORKMANAGER";
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("WorkManager", new String[] { null, tableName }, new String[] { "Name", "IgnoreStuckThreads", "MinimumThreads", "MaximumThreads", "RequestClass", "RequestClassName", "CapacityConstraint" })
    }));
    tableName = "MGMT_WEBLOGIC_STARTSHUTCLASSES";
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("StartupShutdownClasses", new String[] { null, tableName }, new String[] { "Name", "Type", "ClassName", "DeploymentOrder" })
    }));
    tableName = "MGMT_WEBLOGIC_JDBCDATASOURCE";
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("JDBCDataSource", new String[] { null, tableName }, new String[] { "Name", "JNDIName", "RowPrefetchEnabled", "RowPrefetchSize", "EnableTwoPhaseCommit" })
    }));
    tableName = "MGMT_WEBLOGIC_JMSCONNFACTORY";
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("JMSConnectionFactory", new String[] { null, tableName }, new String[] { "Name", "JMSModule", "JNDIName", "TxnTimeoutInSecs", "AcknowledgePolicy", "MessagesMaximum", "SendTimeoutInMillis" })
    }));
    tableName = "MGMT_WEBLOGIC_JMSTOPIC";
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("JMSTopic", new String[] { null, tableName }, new String[] { "Name", "JMSModule", "JNDIName", "MaximumMessageSize", "BytesMaximum", "MessagesMaximum", "MulticastPort" })
    }));
    tableName = "MGMT_WEBLOGIC_JMSQUEUE";
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("JMSQueue", new String[] { null, tableName }, new String[] { "Name", "JMSModule", "JNDIName", "MaximumMessageSize", "BytesMaximum", "MessagesMaximum" })
    }));
    // Unlike the tables above, this association metric is PERIODIC with 30.0, and its OCM metric
    // is built from a name alone, with no table or columns.
    snapshotMD.addEMMetricMD(new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30.0F, new HarvesterOCMMetricMD[] {
      new HarvesterOCMMetricMD("weblogic_server_assocs")
    }));
  }

  /**
   * Builds a fresh association metric on every call whose OCM metric is driven by a QueryInfo
   * rather than a column list. The anonymous class supplies the metric name, the SQL, the
   * parameter layout and the column count.
   */
  public static HarvesterEMMetricMD getWLAssocMetric() {
    return new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30.0F, new HarvesterOCMMetricMD[] { 
      new HarvesterOCMMetricMD(new QueryInfo() { 
        public String getMetricName() { return "ECM_ASSOCIATIONS"; }

        public String getQuery()
        {
          return WLSERVER_ASSOC_QUERY_NEW;
        }

        public int getParameterLayout()
        {
          return 2;
        }

        public int getColumnCount() {
          // Must stay equal to the four columns the association query selects; change both
          // together.
          return 4;
        }
      }) });
  }

  static
  {
    // Logger named after the class, set once when the class loads.
    s_log = Category.getInstance(WLServerHarvester.class.getName());
  }
}
