/*
 * Builds the harvester metadata for configuration snapshots of the "oracle_ldap" target type.
 * createIDMOIDSnapshotMD makes a new HarvesterSnapshotMD from the four type constants and passes
 * it to addOIDMetrics, which attaches seven EM metric descriptors, each wrapping one OCM metric
 * descriptor. Apart from the logger no state is shared between calls, so each call returns a new,
 * fully populated object.
 */
package oracle.sysman.ccr.gcharvester.ti.idm;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;

import org.apache.log4j.Category;

public class IdmOidHarvester
{
  /**
   * EM-side names; the OCM pair below has the same target type but a different snapshot name, so
   * changing one side does not change the other.
   */
  public static final String ORACLE_OID_TYPE               = "oracle_ldap";
  public static final String ORACLE_OID_SNAPSHOT_TYPE      = "oracle_ldap_11g_config";

  static final String        OID_OCM_TARGET_TYPE   = "oracle_ldap";
  static final String        OID_OCM_SNAPSHOT_TYPE = "ldap_config";

  /**
   * logging object for this class
   */
  private static final Category s_log = Category.getInstance(
    IdmOidHarvester.class.getName());

  public static HarvesterSnapshotMD createIDMOIDSnapshotMD()
  {
    // The message is a constant, so the guard only skips the logging call when INFO is off.
    if (s_log.isInfoEnabled())
      s_log.info("Comes to createIDMOID");

    // Arguments go EM target type, EM snapshot type, OCM target type, OCM snapshot type; all four
    // are strings, so a swapped pair would still compile.
    HarvesterSnapshotMD ssMD = new HarvesterSnapshotMD(
      ORACLE_OID_TYPE,
      ORACLE_OID_SNAPSHOT_TYPE,
      OID_OCM_TARGET_TYPE,
      OID_OCM_SNAPSHOT_TYPE);

    // The object is returned only after addOIDMetrics has attached every metric.
    addOIDMetrics(ssMD);

    return ssMD;
  } // createIDMOIDSnapshotMD

  /**
   * Adds five ECM_HISTORICAL configuration metrics and then two PERIODIC ones to ssMD; the three
   * locals are scratch values reassigned before the block that reads them.
   */
  private static void addOIDMetrics(HarvesterSnapshotMD ssMD)
  {
    String metricName      = null;
    String hvstrViewName   = null;
    String hvstrMetricName = null;

    metricName      = "MGMT_OID_GENERAL_CONFIG";
    hvstrMetricName = "OIDGeneralConfigMetric";
    hvstrViewName   = "MGMT_OID_GENERAL_CONFIG";

    // Each configuration entry pairs ECM_HISTORICAL with 0.0f and holds one OCM descriptor built
    // from hvstrMetricName, a name array of null followed by hvstrViewName, and its column names
    // (six here).
    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, hvstrViewName },
            new String[]
            {
              "SERVER_MODE",
              "MAX_SEARCH_ENTRIES",
              "MAX_TIME_ALLOWED",
              "ANONYMOUS_BIND",
              "SDUMP_FLAG",
              "SSL_INTEROP_MODE"
            })
        }));

    metricName      = "MGMT_OID_PERFORMANCE_CONFIG";
    hvstrMetricName = "OIDPerformanceConfigMetric";
    hvstrViewName   = "MGMT_OID_PERFORMANCE_CONFIG";

    // Largest OID column list, fifteen names; the metric and view name are the same string.
    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, hvstrViewName },
            new String[]
            {
              "NUM_LDAP_SVR_PROCS",
              "NUM_DB_CONN",
              "ENABLE_ENTRY_CACHE",
              "MAX_ENTRIES_CACHE",
              "MAX_ENTRY_SIZE_CACHE",
              "MAX_ENTRY_CACHE_SIZE",
              "MAX_CONN_IN_CACHE",
              "LDAP_IDLE_CONN_TIMEOUT",
              "OID_NW_RW_TIMEOUT",
              "MAX_LDAP_CONNS",
              "MAX_SVR_RESP_TIME",
              "NUM_DISPATCH_THREADS",
              "NUM_PLUGIN_THREADS",
              "GENERATE_CHANGE_LOG",
              "ENABLE_GROUP_CACHE"
            })
        }));

    metricName      = "MGMT_OID_SASL_CONFIG";
    hvstrMetricName = "OIDSASLConfigMetric";
    hvstrViewName   = "MGMT_OID_SASL_CONFIG";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, hvstrViewName },
            new String[]
            {
              "AUTHENTICATION_MODE",
              "CIPHER_CHOICE",
              "EXTERNAL_SASL_AUTHN",
              "SASL_MECH_MD5",
            })
        }));

    metricName      = "MGMT_OID_STATS_CONFIG";
    hvstrMetricName = "OIDStatsConfigMetric";
    hvstrViewName   = "MGMT_OID_STATS_CONFIG";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, hvstrViewName },
            new String[]
            {
              "STATS_FLAG",
              "STATS_FREQUENCY",
              "SECURITY_EVENT_TRACKING",
              "USER_STATS_COLL",
              "EVENT_LEVELS",
            })
        }));

    metricName      = "MGMT_OID_LOG_CONFIG";
    hvstrMetricName = "OIDLogConfigMetric";
    hvstrViewName   = "MGMT_OID_LOG_CONFIG";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, hvstrViewName },
            new String[]
            {
              "DEBUG_LEVEL",
              "OPS_ENABLED_FOR_DEBUG",
              "MAX_LOG_FILE_SIZE",
              "MAX_FILES_IN_ROTATION",
            })
        }));

    // PERIODIC entries use 30.0f and the one-argument OCM constructor, so only hvstrMetricName is
    // reset; hvstrViewName keeps its previous value.
    metricName      = "MGMT_ECM_ASSOCIATIONS";
    hvstrMetricName = "oid_assocs";
    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.PERIODIC,
        30.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(hvstrMetricName)
        }));

    // The OCM descriptor is named from hvstrViewName here; hvstrMetricName still holds
    // "oid_assocs" and is not passed.
    metricName    = "MGMT_OID_ADMINSVRJMX";
    hvstrViewName = "OIDAdminServerJMX";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.PERIODIC,
        30.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(hvstrViewName)
        }));
  } // addOIDMetrics
} // IdmOidHarvester
