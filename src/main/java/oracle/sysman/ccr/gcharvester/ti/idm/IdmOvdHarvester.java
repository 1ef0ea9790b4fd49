/*
 * Builds the harvester snapshot metadata for OVD targets, pairing each EM configuration or
 * association metric with the OCM metric name and column labels it is reported under.
 * createIDMOVDSnapshotMD creates the snapshot from the type constants and hands it to
 * addOVDMetrics, which appends metric descriptions in a fixed order. Which server and search
 * metrics are added depends on the GCVersion checks: 11.1 gets one combined metric, 11.2 and later
 * get two separate ones, and versions before 11.1 get neither. The schema location, listener and
 * two association metrics are added for every version.
 */
package oracle.sysman.ccr.gcharvester.ti.idm;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.util.GCVersion;

import org.apache.log4j.Category;

public class IdmOvdHarvester
{
  private static final Category s_log = Category.getInstance(
      IdmOvdHarvester.class.getName());

  /**
   * EM-side target and snapshot types; the OCM-side constants below carry the same strings, so the
   * snapshot keeps identical type names on both sides.
   */
  final public static String ORACLE_OVD_TYPE = "oracle_ovd";
  final public static String ORACLE_OVD_SNAPSHOT_TYPE = "oracle_ovd_config";
  
  final static String OVD_OCM_TARGET_TYPE = "oracle_ovd";
  final static String OVD_OCM_SNAPSHOT_TYPE = "oracle_ovd_config";

  
  public IdmOvdHarvester()
  {
  }
  
  /**
   * Creates the snapshot metadata for oracle_ovd targets.
   */ 
  public static HarvesterSnapshotMD createIDMOVDSnapshotMD()
  {
    if (s_log.isInfoEnabled()) 
    {
      s_log.info("Comes to createIDMOVD");
    }
    // The two EM-side constants come first and the OCM-side ones after; the snapshot is returned
    // only once addOVDMetrics has filled it.
    HarvesterSnapshotMD ovdsnap = new HarvesterSnapshotMD(ORACLE_OVD_TYPE,
                                                          ORACLE_OVD_SNAPSHOT_TYPE,
                                                          OVD_OCM_TARGET_TYPE,
                                                          OVD_OCM_SNAPSHOT_TYPE
                                                          );

    
    addOVDMetrics(ovdsnap);    
    return ovdsnap;
  }
  
  private static void addOVDMetrics(HarvesterSnapshotMD ovdsnap)
  {
    //OVD server properties
    String emmetric_ovdservercfg_name = "MGMT_IAS_OVD_SERVER_CONFIG";
    String emmetric_ovdsearchcfg_name = "MGMT_IAS_OVD_SEARCH_CONFIG";
    String ocmetricOvdserverconfigMetricName = "OVDServerConfigMetric";
    String ocmetricOvdocmserversettgsMetricName = "MGMT_OVD_SERVER_CONFIG";
    String ocmetricOvdServerconfigMetricName ="OVDServerConfigMetric";
    String ocmetricOvdsearchLimitMetricName   = "OVDSearchLimitMetric";
    // Labels for the server configuration columns; the array is built fresh on each call and is
    // used by whichever version branch below runs.
    String[] ovdserverParamNames = {"QUOTA_ACTIVE","EXEMPT_IP_ADDRESS",
        "EXEMPT_SUBJECT","QUOTA_RATE_PERIOD","MAX_INACTIVE_CONN_TIMEOUT","MAX_OPERATIONS_PER_CONNECTION",
        "MAX_CONNECITONS","MAX_CONN_PER_SUB","MAX_CONN_PER_IPADD", "ACL_CHECK",
        "SCHEMA_CHECK"
    };
    // Search limit labels; the 11.2-and-later branch rewrites the first entry before use, while
    // the 11.1 branch passes it as declared. Because the array is local, that change never reaches
    // a later call.
    String[] ovdsearchParamNames = {"ANONYMOUS_SERACH_LIMIT","AUTHENTICATED_SEARCH_LIMIT", "PERSISTENT_SEARCH"};
    
    // Chooses the layout by console version: pre11_2 true with pre11_1 false means 11.1, pre11_2
    // false means 11.2 or later, and both true matches neither branch, so older versions get no
    // server or search metric at all.
    if(GCVersion.pre11_2GC() && !GCVersion.pre11_1GC())
    {
      //11.1 GC: server and search settings are both harvested under the server config EM metric
      ovdsnap.addEMMetricMD(
          new HarvesterEMMetricMD(emmetric_ovdservercfg_name,
              HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
              0.0f,
              new HarvesterOCMMetricMD[]
                  {
                  new HarvesterOCMMetricMD(ocmetricOvdServerconfigMetricName, new String[] { null, emmetric_ovdservercfg_name },
                      ovdserverParamNames),
                      new HarvesterOCMMetricMD(ocmetricOvdsearchLimitMetricName, new String[] { null, emmetric_ovdservercfg_name },
                          ovdsearchParamNames) }));
    }
    else if(!GCVersion.pre11_2GC())
    {
      //<1>MGMT_IAS_OVD_SERVER_CONFIG 
      ocmetricOvdocmserversettgsMetricName =  ocmetricOvdserverconfigMetricName;
      ovdsearchParamNames[0]="ANONYMOUS_SEARCH_LIMIT";
        
      //For 11g PS2 and later the search limits are harvested from MGMT_IAS_OVD_SEARCH_CONFIG
      ovdsnap.addEMMetricMD(
          new HarvesterEMMetricMD(emmetric_ovdservercfg_name,
              HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
              0.0f,
              new HarvesterOCMMetricMD[]
                  { 
                    new HarvesterOCMMetricMD(ocmetricOvdocmserversettgsMetricName,new String[] { null, emmetric_ovdservercfg_name },ovdserverParamNames)
                  }));
          
      // Search limits come from their own EM metric here, MGMT_IAS_OVD_SEARCH_CONFIG, instead of
      // the server config metric that 11.1 reads them from.
      ovdsnap.addEMMetricMD(
            new HarvesterEMMetricMD(emmetric_ovdsearchcfg_name,
                HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
                0.0f,
                new HarvesterOCMMetricMD[]
                    {
                      new HarvesterOCMMetricMD(ocmetricOvdsearchLimitMetricName, new String[] { null, emmetric_ovdsearchcfg_name },ovdsearchParamNames)
                    } 
            ));              
    }
           
    //<2>::MGMT_IAS_OVD_SCHEMA_LOC_CONFIG
    String emmetric_ovdschemalocconfig_name = "MGMT_IAS_OVD_SCHEMA_LOC_CONFIG";
    String ocmetricovdschemalocconfig = "OVDSchemaLocations";
    String ocmetricovdocmschemalocconfig = "MGMT_OVD_SCHEMA_LOC_CONFIG";
    
    String labels = "SCHEMA_LOCATION";
    
    // Rows of MGMT_IAS_OVD_SCHEMA_LOC_CONFIG map to the single SCHEMA_LOCATION label of
    // OVDSchemaLocations.
    ovdsnap.addEMMetricMD(
        new HarvesterEMMetricMD(emmetric_ovdschemalocconfig_name,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[]{
                    new HarvesterOCMMetricMD(ocmetricovdschemalocconfig, 
                        new String[] { null, emmetric_ovdschemalocconfig_name },
                            new String[] { labels })
                    }           
            ));
    
    //<3>:: MGMT_IAS_OVD_LSNR_CONFIG    
    String emmetric_ovdlistenercfg_name = "MGMT_IAS_OVD_LSNR_CONFIG";
    String ocmetricovdlistenerconfig = "OVDListenerConfigMetric";
    String ocmetricovdocmlistenerconfig = "MGMT_OVD_LSNR_CONFIG";
    // Fourteen listener column labels, reported under OVDListenerConfigMetric from
    // MGMT_IAS_OVD_LSNR_CONFIG.
    String[] ovdparamLabels = {  "LSNR_NAME",  "LSNR_TYPE", "LSNR_VERSION", "LSNR_ACTIVE",  "LSNR_HOST", "LSNR_PORT",
                               "THREADS",   "GROUP_URL",   "SSL_ENABLED",   "SSL_AUTH_TYPE",  "SSL_TRUST_STORE",
                                "SSL_KEY_STORE",   "SSL_PROTOCOLS",      "SSL_CIPHERS" };
    
    ovdsnap.addEMMetricMD(
        new HarvesterEMMetricMD(emmetric_ovdlistenercfg_name,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[]{new HarvesterOCMMetricMD(ocmetricovdlistenerconfig,  new String[] {null, emmetric_ovdlistenercfg_name },
                ovdparamLabels)
        }));    
    
    //<4>::: add Association Metric:
    String ocmetric_ovdassocs_name = "MGMT_ECM_ASSOCIATIONS";
    String ocmetric_ovdassocs_assoctype = "ovd_assocs";
    // Association metrics are PERIODIC with 30.0f, unlike the ECM_HISTORICAL config metrics above
    // that pass 0.0f, and their OCM metric is built from the type name alone, with no column
    // labels.
    ovdsnap.addEMMetricMD(
        new HarvesterEMMetricMD(ocmetric_ovdassocs_name,
            HarvesterEMMetricMD.Kinds.PERIODIC,
            30.0f,
            new HarvesterOCMMetricMD[]{
                new HarvesterOCMMetricMD(ocmetric_ovdassocs_assoctype)
            }));

    //<5>::: add Association Metric:
    String ocmetric_ovdadminsvr_jmx_name = "MGMT_OVD_ADMINSVRJMX";
    String ocmetric_ovdadminsvr_jmx_assoctype = "OVDAdminServerJMX";
    // Same shape as the association metric above, for MGMT_OVD_ADMINSVRJMX reported as
    // OVDAdminServerJMX.
    ovdsnap.addEMMetricMD(
        new HarvesterEMMetricMD(ocmetric_ovdadminsvr_jmx_name,
            HarvesterEMMetricMD.Kinds.PERIODIC,
            30.0f,
            new HarvesterOCMMetricMD[]{
                new HarvesterOCMMetricMD(ocmetric_ovdadminsvr_jmx_assoctype)
            }));
  }
  
}
