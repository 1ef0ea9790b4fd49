/*
 * Supplies harvesting metadata for fusion_apps_cluster_app targets on top of
 * ConvergedTargetTypeInfo. getHarvesterSnapshotMDs takes the inherited snapshot list and makes
 * sure a fusion_apps_cluster_app_config snapshot is present. It attaches to that snapshot a
 * periodic metric, built by getPeriodicMetric, whose query links the cluster app to its pillar
 * families. Host, oracle home and target name lookups go to FAUtil: the host comes from an
 * associated admin-server target, the oracle home from the applTop property, and the name from
 * FAUtil.getTargetName, which does not use the connection.
 */
package oracle.sysman.ccr.gcharvester.ti.fusionapps;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

import org.apache.log4j.Category;

public class HarvesterForFusionClusterApp
  extends ConvergedTargetTypeInfo
{
  private static final Category sLog =
  Category.getInstance(HarvesterForFusionClusterApp.class.getName());

  /**
   * Constructor
   * @param targetType
   */
  public HarvesterForFusionClusterApp(String targetType)
  {
    super(targetType);
  }

  /**
   * Modifies and returns the very list the superclass returned, so that list must be mutable for
   * the add below to succeed.
   */
  @Override
  public List getHarvesterSnapshotMDs(Connection sourceEMDBConnection)
  throws HarvesterException
  {
    List harvesterSnapshotMDs = super.getHarvesterSnapshotMDs(sourceEMDBConnection);
    boolean hasConfigurationSnapshot = false;
    for (Iterator i = harvesterSnapshotMDs.iterator(); i.hasNext();)
    {
      HarvesterSnapshotMD harvesterSnapshotMD =
      (HarvesterSnapshotMD)i.next();
      // Every matching snapshot gets its own metric object because getPeriodicMetric builds a new
      // one per call; if the type occurs twice, both entries receive one.
      if (harvesterSnapshotMD.getHarvesterSnapshotType().equals(FAUtil.FA_CLUSTER_APP_CONFIG_SNAP_TYPE))
      {
        hasConfigurationSnapshot = true;
        harvesterSnapshotMD.addEMMetricMD(getPeriodicMetric());
      }
    }

    // A new snapshot is created only when no inherited snapshot had the type, so this method never
    // adds the type twice.
    if (!hasConfigurationSnapshot)
    {
      HarvesterSnapshotMD harvesterSnapshotMD =
        new HarvesterSnapshotMD(FAUtil.FUSION_APPS_CLUSTER_APP, "orcl_tp_config", "fusion_apps_cluster_app",
                                FAUtil.FA_CLUSTER_APP_CONFIG_SNAP_TYPE);
      harvesterSnapshotMD.addEMMetricMD(getPeriodicMetric());
      harvesterSnapshotMDs.add(harvesterSnapshotMD);
    }

    return harvesterSnapshotMDs;
  }

  public HarvesterEMMetricMD getPeriodicMetric()
  {
    HarvesterOCMMetricMD[] ocmMetricMDArray = {
          new HarvesterOCMMetricMD(
            new QueryInfo()
            {
              public String getMetricName()
              {
                return "ECM_ASSOCIATIONS";
              }

              public String getQuery()
              {
                // hosttable holds the hosts of admin-server targets associated with the target
                // bound to :tn and :tt, and assocstable holds that target's pillar-family
                // associations that carry an applTop. Each joined pair yields a member_of row
                // whose property is host:applTop and whose name is rewritten. For
                // /Farm_host1_dom/dom/pf, the second segment dom first occurs at position 13, so
                // the name becomes /Farm_dom/dom/pf, the same result FAUtil.getTargetName gives.
                String query =
                  "with hosttable as (" +
                  "SELECT assocTgt.host_name, sourceTgt.target_name, sourceTgt.target_type "+
                  " FROM mgmt_targets sourceTgt, mgmt_targets assocTgt, " +
                  "mgmt_target_assocs tgtAssocs, mgmt_target_properties tgtProps "+
                  " WHERE sourceTgt.target_name = :tn and sourceTgt.target_type = :tt "+
                  " AND tgtAssocs.source_target_guid = sourceTgt.target_guid "+
                  " AND tgtAssocs.assoc_target_guid = assocTgt.target_guid "+
                  " AND tgtProps.target_guid = assocTgt.target_guid "+
                  " AND tgtProps.property_name = 'isAdminServer' "+
                  " AND tgtProps.property_value = 'YES'), "+
                  "assocstable as (select a.source_target_name as target_name, "+
                  " 'member_of' as association_type, a.assoc_target_name as assoc_target_name,"+
                  " a.assoc_target_type as assoc_target_type,  a.source_target_type as target_type, p.property_value as target_property "+
                  " from mgmt$target_associations a, mgmt$target_properties p "+
                  " where a.assoc_target_name = p.target_name and a.assoc_target_type = p.target_type "+
                  " and a.source_target_name = :tn and a.source_target_type = :tt and assoc_target_type like 'fusion_apps_pf_%' "+
                  "and p.property_name = 'applTop') "+
                  "select b.association_type, "+
                  "('/Farm_' || substr(b.assoc_target_name, instr(b.assoc_target_name, substr  "+
                  "(substr(b.assoc_target_name, instr(b.assoc_target_name, '/', 1, 2)), 2, "+
                  " (instr((substr(b.assoc_target_name, instr(b.assoc_target_name, '/', 1, 2))),'/',1,2))-2),1)))"+
                  " as target_name, "+
                  " b.assoc_target_type as target_type, a.host_name || ':' || b.target_property as target_property "+
                  " from hosttable a, assocstable b where a.target_name = b.target_name and a.target_type = b.target_type";

                return query;
              }

              public int getParameterLayout()
              {
                return 6;
              }

              // Matches the four selected columns: association_type, target_name, target_type and
              // target_property.
              public int getColumnCount()
              {
                return 4;
              }
            })
        };

    return new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS",
                                      HarvesterEMMetricMD.Kinds.PERIODIC,
                                      30.0F, ocmMetricMDArray);
  }

  /**
   * Answers true for every target without touching the connection.
   */
  public boolean hasFakeOracleHome(Connection sourceEMDBConnection)
  throws HarvesterException
  {
    return true;
  }

  /**
   * Passes oracleHome through as the fallback, so a target without an applTop row keeps the value
   * it came with.
   */
  public String getOracleHome(
    String targetName, String oracleHome,
    Connection sourceEMDBConnection) throws HarvesterException
  {
    return FAUtil.getApplTop(targetName, oracleHome, sourceEMDBConnection);
  }

  public boolean hasFakeHost(Connection sourceEMDBConnection)
  throws HarvesterException
  {
    return true;
  }

  /**
   * Looks up the admin-server host associated with this target by name; host is returned unchanged
   * when none is found.
   */
  public String getHostName(
    String targetName, String host,
    Connection sourceEMDBConnection) throws HarvesterException
  {
    return FAUtil.getAdminserverHost(targetName, host, sourceEMDBConnection);
  }

  /**
   * Prefers emTargetName over targetName and then applies the Farm rewrite; the connection plays
   * no part.
   */
  public String getTargetName(
    String targetName,
    String emTargetName,
    Connection sourceEMDBConnection) throws HarvesterException
  {
    return FAUtil.getTargetName(targetName, emTargetName);
  }

}
