/*
 * Builds, once per process, an in-memory catalogue of which repository tables and queries feed
 * each target type's snapshot for upload, and writes that catalogue into the repository. The
 * private constructor registers hand-written snapshot metadata for host, Oracle home, database,
 * RAC and application server targets. It also registers snapshot metadata supplied by the
 * per-technology harvester classes, some of it gated by GC version. Every registration goes
 * through addSnapshotMD, which may append a periodic target-version metric, records a target-type
 * entry, and stores the snapshot under a "targetType:::snapshotType" key. getInstance then
 * overlays converged target types read through the connection; populateRepository truncates and
 * refills the metadata tables and stamps a major.minor version that compareVersionVsRepository
 * later reads back.
 */
package oracle.sysman.ccr.gcharvester;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.collector.collectionMgr.Collection;
import oracle.sysman.ccr.collector.collectionMgr.CollectionList;
import oracle.sysman.ccr.gcharvester.targettype.HarvesterTargetTypeDAO;
import oracle.sysman.ccr.gcharvester.targettype.HarvesterTargetTypeDO;
import oracle.sysman.ccr.gcharvester.targettype.TargetMetadataUtil;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergenceUtil;
import oracle.sysman.ccr.gcharvester.ti.common.ConvergedTargetTypeManager;
import oracle.sysman.ccr.gcharvester.ti.database.RacDatabaseUtil;
import oracle.sysman.ccr.gcharvester.ti.exadata.ClusterGrpHarvester;
import oracle.sysman.ccr.gcharvester.ti.exadata.DbmachineHarvester;
import oracle.sysman.ccr.gcharvester.ti.exadata.ExadataGridHarvester;
import oracle.sysman.ccr.gcharvester.ti.exadata.ExadataHarvester;
import oracle.sysman.ccr.gcharvester.ti.idm.IdmDipHarvester;
import oracle.sysman.ccr.gcharvester.ti.idm.IdmOidHarvester;
import oracle.sysman.ccr.gcharvester.ti.idm.IdmOifHarvester;
import oracle.sysman.ccr.gcharvester.ti.idm.IdmOvdHarvester;
import oracle.sysman.ccr.gcharvester.ti.test.HarvesterTestTargetType;
import oracle.sysman.ccr.gcharvester.ti.weblogic.FarmHarvester;
import oracle.sysman.ccr.gcharvester.ti.weblogic.J2eeApplicationHarvester;
import oracle.sysman.ccr.gcharvester.ti.weblogic.WLClusterHarvester;
import oracle.sysman.ccr.gcharvester.ti.weblogic.WLDomainHarvester;
import oracle.sysman.ccr.gcharvester.ti.weblogic.WLServerHarvester;
import oracle.sysman.ccr.gcharvester.util.GCHarvesterEnv;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.eml.ecm.track.TrackUtilities;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * Contains metadata about data models the GC Harvester has
 * to upload to GC. One instance of this class is used for all
 * Harvester jobs in our process.
 */
public class HarvesterMetadata {
    /**
     * Logger for the whole class. In the population and version-reading methods, every failure
     * path logs here before wrapping the cause in HarvesterException.
     */
    private static final Category s_log = Category.getInstance(
        HarvesterMetadata.class.getName());

    // Singleton instance.
    private static HarvesterMetadata s_metadata = null;
    // Metadata version of this instance
    public static final int MAJOR_VERSION    = 6;
    /**
     * Together with MAJOR_VERSION, this forms the pair 6.0. populateRepository writes the pair
     * into mgmt_ocm_upl_props, and compareVersionVsRepository subtracts it from the stored pair.
     * Raising either value makes a repository stamped with the old pair compare as older than this
     * code.
     */
    public static final int MINOR_VERSION    = 0;

    // HashMap with key = <target type>:::<snapshot type> and
    // value = HarvesterSnapshotMD.
    private HashMap m_snapshots = new HashMap();

    /**
     * Maps each harvester target type to the HarvesterTargetTypeDO built in addSnapshotMD. A type
     * registered under several snapshot types keeps only the entry from its last registration. On
     * 11.2 GC and later, populateRepository hands the whole map to HarvesterTargetTypeDAO.
     */
    private HashMap m_targetTypes = new HashMap();
    
    private HashMap m_snapshotsPerTargetType = new HashMap();
    /**
     * Joins target type and snapshot type into m_snapshots keys; for example, oracle_database and
     * oracle_dbconfig give "oracle_database:::oracle_dbconfig". getSnapshotMD must build keys the
     * same way, or its lookups return null.
     */
    private static final String KEY_SEPARATOR = ":::";

    /**
     * Format string used by the agent to store dates to the repository.
     * Must be used in all SQL queries that retrieve dates from the
     * repository that will be uploaded to GC.
     */
    public static final String AGENT_DATE_FORMAT  = "YYYY-MM-DD HH24:MI:SS";
    
    /**
     * Metric name that marks a target type as reporting its version. It is matched against the
     * metrics of the target type's default collection and against its target metadata, and it is
     * the metric name returned by the generated target-version query.
     */
    private static final String TARGET_VERSION_METRIC = "ECM_TARGET_VERSIONS";
    /**
     * EM metric name given to the periodic target-version metric that
     * getPeriodicEMMetricForTargetVersion builds.
     */
    private static final String MGMT_TARGET_VERSION_METRIC = "MGMT_ECM_TARGET_VERSIONS";
    /**
     * OCM metric name that appears under two EM metrics of the Oracle home snapshot, the inventory
     * components one and the patches one. These constants are package-visible rather than private.
     */
    static final String PATCH_COMP_OCM_NAME          = "PatchedComponent";
    static final String HOME_INFO_OCM_NAME           = "HomeInfo";
    /**
     * Placed in the Patch metric's column list where a plain column name would otherwise go, so it
     * is passed on exactly like the other column entries.
     */
    static final String UPI_COLUMN_NAME_OR_NULL      = "t1.upi-column-name-or-NULL";
    /**
     * OCM metric name for the ECM$HIST_INV_PATCHES rows of the Oracle home snapshot.
     */
    static final String ONEOFFS_METRIC_NAME           = "Patch";
    static final String VIRTUAL_COMPUTER_METRIC_NAME  = "OVMVirtualComputer";
    
    
    
    /**
     * Result of a call to {@link HarvesterMetadata#compareVersionVsRepository}.
     */
    public interface VersionCompareResult {
        /**
         * The compared versions are the same.
         */
        int SAME = 0;    
        // these return codes indicate that agent version  major.minor
        // is respectively 
        // same/greater than/smaller than metadata version found in repos.
        int MAJOR_SAME_MINOR_GREATER_THAN_REP = 1;
        /**
         * Positive codes mean this code's version is ahead of the repository: 1 when only the
         * minor number is ahead, 2 when the major number is.
         */
        int MAJOR_GREATER_THAN_REP            = 2;
        /**
         * Negative codes mean the repository holds the newer version: -1 when only its minor
         * number is higher, -2 when its major number is. compareVersionVsRepository picks among
         * these from the signs of the differences.
         */
        int MAJOR_SAME_MINOR_LESS_THAN_REP    = -1;
        /**
         * REP_IS_NOT_SET is 100, outside the -2..2 range, so it cannot be confused with a
         * comparison outcome.
         */
        int MAJOR_LESS_THAN_REP               = -2;
        
        // metadata version is not yet populated in repos
        int REP_IS_NOT_SET                    = 100;
    };
 
    /**
     * Registers every built-in snapshot metadata object; only getInstance calls it. Each
     * addSnapshotMD call may read the default collection and target metadata for the target type,
     * so construction can throw HarvesterException. Several registrations depend on what GCVersion
     * reports for the connected GC.
     */
    private HarvesterMetadata() throws HarvesterException {
        // Add HarvesterSnapshotMD objects.
        // Metric kinds: 1 = overall, 2 = periodic full (with a collection frequency).
        HarvesterSnapshotMD snapshot;
        // tableName is reused for each EM metric below. It serves both as the EM metric's table
        // argument and as the second entry of its source-table pair, so it must be reassigned
        // before each new metric is built.
        String tableName;
        // CHECKSTYLE.OFF: LineLength

        // =============================================
        // Host snapshot metadata.
        // =============================================
        snapshot = new HarvesterSnapshotMD("host", "host_configuration", "host", "ll_host_config");
        // ECM$HIST_HARDWARE table.
        tableName = "ECM$HIST_HARDWARE";
        // Each host EM metric wraps one history table, with kind ECM_HISTORICAL and frequency 0.0,
        // and feeds one OCM metric. The first array pairs the snapshot table with the detail
        // table. The second array lists source entries in order, so null entries hold their
        // position. A parenthesised entry is an SQL expression over aliases t1 and s, with t1 used
        // for columns of the detail table.
        snapshot.addEMMetricMD(
            new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                new HarvesterOCMMetricMD[] {
                    new HarvesterOCMMetricMD(
                        "ECM_HW",
                        new String [] { "mgmt_ecm_snapshot", tableName },
                        new String [] { "hostname",
                                        "domain",
                                        "vendor_name",
                                        "system_config",
                                        "machine_architecture",
                                        "clock_freq_in_mhz",
                                        "memory_size_in_mb",
                                        "local_disk_space_in_gb",
                                        null,
                                        "cpu_count",
                                        null,
                                        "cpu_board_count",
                                        "iocard_count",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                        } ) } ));
        // ECM$HIST_CPU_DETAILS table.
        tableName = "ECM$HIST_CPU_DETAILS";
        // CPU detail rows become their own EM metric, built the same way as the hardware summary.
        // Only the detail table and the column list differ.
        snapshot.addEMMetricMD(
            new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                new HarvesterOCMMetricMD[] {
                    new HarvesterOCMMetricMD(
                        "ECM_HW_CPU",
                        new String [] { "mgmt_ecm_snapshot", tableName },
                        new String [] { null, 
                                        "vendor_name",
                                        "freq_in_mhz",
                                        "ecache_in_mb",
                                        "impl",
                                        "revision",
                                        "mask",
                                        null
                                        } ) } ));
        // ECM$HIST_IOCARD_DETAILS table.
        tableName = "ECM$HIST_IOCARD_DETAILS";
        // I/O card details follow the same shape. The leading null keeps the remaining five
        // columns in their positions.
        snapshot.addEMMetricMD(
            new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                new HarvesterOCMMetricMD[] {
                    new HarvesterOCMMetricMD(
                        "ECM_HW_IOCARD",
                        new String [] { "mgmt_ecm_snapshot", tableName },
                        new String [] { null,
                                        "vendor_name",
                                        "name",
                                        "freq_in_mhz",
                                        "bus",
                                        "revision"
                                        } ) } ));
        // ECM$HIST_NIC_DETAILS table.
        tableName = "ECM$HIST_NIC_DETAILS";
        // Network interface details; this list has twelve positions, four of which are null.
        snapshot.addEMMetricMD(
            new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                new HarvesterOCMMetricMD[] {
                    new HarvesterOCMMetricMD(
                        "ECM_HW_NIC",
                        new String [] { "mgmt_ecm_snapshot", tableName },
                        new String [] { "name",
                                        "flags",
                                        "max_transfer_unit",
                                        "inet_address",
                                        null,
                                        "mask",
                                        "broadcast_address",
                                        "mac_address",
                                        "hostname_aliases",
                                        null,
                                        null,
                                        null
                                        } ) } ));
        // ECM$HIST_OS_SUMMARY table.
        tableName = "ECM$HIST_OS_SUMMARY";
        // The last entry computes a platform id with COALESCE, which takes the first non-null of
        // six candidates. The order is: a Windows rule using the host's category property, address
        // length and hardware system_config; the inventory ARU_PLATFORM_ID property; the inventory
        // OUI platform; a Linux or Solaris rule on the host category property; a Linux, Solaris or
        // SunOS rule on the OS name; and finally -999. In the ARU and OUI candidates, DECODE swaps
        // certain values for fixed alternatives only when t1.address_length_in_bits is '64-bit'.
        // ROWNUM = 1 keeps each of those scalar subqueries to at most one value.
        snapshot.addEMMetricMD(
            new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                new HarvesterOCMMetricMD[] {
                    new HarvesterOCMMetricMD(
                        "ECM_OS",
                        new String [] { "mgmt_ecm_snapshot", tableName },
                        new String [] { "name",
                                        "vendor_name",
                                        "base_version",
                                        "update_level",
                                        "distributor_version",
                                        "max_swap_space_in_mb",
                                        "address_length_in_bits",
                                        null,
                                        null,
                                        null,
                                        null,
                                        // Derives the platform id from the collected
                                        // host data, or -999 if it cannot be determined.
                                        "(COALESCE( "
                                        + "  ( "
                                        + "    SELECT "
                                        + "      ( "
                                        + "        CASE "
                                        + "          /* sample Itanium/IA64 machine showed "
                                        + "             this hw.system_config collected: "
                                        + "             Intel Itanium processor family "
                                        + "             GenuineIntel Itanium 2 */ "
                                        + "          WHEN NLS_UPPER(t.category_prop_1) LIKE "
                                        + "          '%WINDOWS%' "
                                        + "          AND t1.address_length_in_bits = '64-bit' "
                                        + "         AND NLS_UPPER(hw.system_config) LIKE "
                                        + "          '%ITANIUM%' "
                                        + "            THEN 208 "
                                        + "          WHEN NLS_UPPER(t.category_prop_1) LIKE "
                                        + "          '%WINDOWS%' "
                                        + "          AND t1.address_length_in_bits = '64-bit' "
                                        + "           THEN 233 "
                                        + "          WHEN NLS_UPPER(t.category_prop_1) LIKE "
                                        + "          '%WINDOWS%' "
                                        + "            /* no evidence of 64 bit itanium or x86, "
                                        + "               assume 32 bit */ "
                                        + "            THEN 912 "
                                        + "          ELSE NULL "
                                        + "        END) "
                                        + "    FROM "
                                        + "      mgmt_targets t, "
                                        + "      ecm$hist_hardware hw "
                                        + "    WHERE "
                                        + "      t.target_name   = s.target_name "
                                        + "    AND t.target_type = 'host' "
                                        + "    AND s.snapshot_guid = t1.ecm_snapshot_id "
                                        + "    AND s.snapshot_guid = hw.ecm_snapshot_id "
                                        + "  ) "
                                        + "  ,  /* non-windows - try first by aru platform id */ "
                                        + " (SELECT  DECODE(cp.property_value, "
                                        + "   2, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 59, cp.property_value), 319, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 212, cp.property_value), 46, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 226, cp.property_value), 276, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 277, cp.property_value), 168, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 24, cp.property_value), 453, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 23, cp.property_value), 173, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 267, cp.property_value), "
                                        + "     cp.property_value) "
                                        + " FROM mgmt_inv_container c, "
                                        + "     mgmt_inv_container_property cp "
                                        + " WHERE c.snapshot_guid = s.snapshot_guid "
                                        + " AND cp.container_guid = c.container_guid "
                                        + " AND cp.property_name = 'ARU_PLATFORM_ID' "
                                        + " AND cp.property_value IS NOT NULL "
                                        + " AND ROWNUM = 1 "
                                        + "  ) "
                                        + "  ,  /* non-windows - try next by oui platform id */ "
                                        + " (SELECT  DECODE(c.oui_platform, "
                                        + " 610, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 212, c.oui_platform),  87,      87, 197,     197,   2, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 59, c.oui_platform), 211,     209, 227,     227,  30,      30,  90,      93, 110,     214,  46, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 226, c.oui_platform), 453, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 23, c.oui_platform),  23,      23, 173, DECODE(t1.address_length_in_bits, "
                                        + "            '64-bit', 267, c.oui_platform), 918,     501, 162,     612, 295,     724,          NULL) "
                                        + " FROM mgmt_inv_container c "
                                        + " WHERE c.snapshot_guid = s.snapshot_guid "
                                        + " AND c.oui_platform IS NOT NULL "
                                        + " AND ROWNUM = 1 "
                                        + "  ) "
                                        + "  ,   /* non-windows - try next by OS category prop */ "
                                        + "  ( "
                                        + "    SELECT "
                                        + "      ( "
                                        + "        CASE "
                                        + "          WHEN NLS_UPPER(t.category_prop_1) LIKE "
                                        + "          '%LINUX%' "
                                        + "          AND t1.address_length_in_bits = '64-bit' "
                                        + "           THEN 226 "
                                        + "          WHEN NLS_UPPER(t.category_prop_1) LIKE "
                                        + "          '%LINUX%' "
                                        + "            /* no evidence of 64 bit, assume 32 */ "
                                        + "            THEN 46 "
                                        + "          WHEN NLS_UPPER(t.category_prop_1) LIKE "
                                        + "          '%SOLARIS%' "
                                        + "          AND t1.address_length_in_bits = '64-bit' "
                                        + "           THEN 23 "
                                        + "          WHEN NLS_UPPER(t.category_prop_1) LIKE "
                                        + "          '%SOLARIS%' "
                                        + "            /* no evidence of 64 bit, assume 32 */ "
                                        + "            THEN 453 "
                                        + "          ELSE NULL "
                                        + "        END) "
                                        + "    FROM "
                                        + "      mgmt_targets t "
                                        + "    WHERE "
                                        + "      t.target_name   = s.target_name "
                                        + "    AND t.target_type = 'host' "
                                        + "  ) "
                                        + "  , "
                                        + "  /* non-windows - try next by OS name */ "
                                        + "  ( "
                                        + "    SELECT "
                                        + "      ( "
                                        + "        CASE "
                                        + "          WHEN NLS_UPPER(sw.name) LIKE '%LINUX%' "
                                        + "          AND sw.address_length_in_bits = '64-bit' "
                                        + "           THEN 226 "
                                        + "          WHEN NLS_UPPER(sw.name) LIKE '%LINUX%' "
                                        + "            /* no evidence of 64 bit, assume 32 */ "
                                        + "            THEN 46 "
                                        + "          WHEN (NLS_UPPER(sw.name) LIKE '%SOLARIS%' "
                                        + "          OR NLS_UPPER(sw.name) LIKE '%SUNOS%') "
                                        + "          AND sw.address_length_in_bits = '64-bit' "
                                        + "           THEN 23 "
                                        + "          WHEN (NLS_UPPER(sw.name) LIKE '%SOLARIS%' "
                                        + "          OR NLS_UPPER(sw.name) LIKE '%SUNOS%') "
                                        + "            /* no evidence of 64 bit, assume 32 */ "
                                        + "            THEN 453 "
                                        + "          ELSE NULL "
                                        + "        END) "
                                        + "    FROM "
                                        + "      ecm$hist_os_summary sw "
                                        + "    WHERE "
                                        + "      s.snapshot_guid = sw.ecm_snapshot_id "
                                        + "  ) "
                                        + "  , "
                                        + " /* use -999 if platform id unknown */ "
                                        + " -999))"
                                        
                                        } ) } ));
        // ECM$HIST_OS_COMPONENTS table.
        tableName = "ECM$HIST_OS_COMPONENTS";
        // NVL turns a missing component version into 'N/A'. The installation date is rendered as
        // text through AGENT_DATE_FORMAT rather than passed as a DATE.
        snapshot.addEMMetricMD(
            new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                new HarvesterOCMMetricMD[] {
                    new HarvesterOCMMetricMD(
                        "ECM_OS_COMPONENT",
                        new String [] { "mgmt_ecm_snapshot", tableName },
                        new String [] { "name",
                                        "type",
                                        "(NVL(t1.version, 'N/A'))",
		                                "(TO_CHAR(t1.installation_date, '" + AGENT_DATE_FORMAT + "'))",
                                        null
                                        } ) } ));
        // ECM$HIST_FS_MOUNT_DETAILS table.
        tableName = "ECM$HIST_FS_MOUNT_DETAILS";
        // Filesystem mount details; the last three positions have no source column.
        snapshot.addEMMetricMD(
            new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                new HarvesterOCMMetricMD[] {
                    new HarvesterOCMMetricMD(
                        "ECM_OS_FILESYSTEM",
                        new String [] { "mgmt_ecm_snapshot", tableName },
                        new String [] { "resource_name",
                                        "mount_location",
                                        "type",
                                        "mount_options",
                                        null,
                                        null,
                                        null
                                        } ) } ));
        // ECM$HIST_OS_PROPERTIES table.
        tableName = "ECM$HIST_OS_PROPERTIES";
        // OS properties map three columns one to one, with no null positions.
        snapshot.addEMMetricMD(
            new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                new HarvesterOCMMetricMD[] {
                    new HarvesterOCMMetricMD(
                        "ECM_OS_PROPERTY",
                        new String [] { "mgmt_ecm_snapshot", tableName },
                        new String [] {  "type",
                                         "name",
                                         "value" } ) } ));
        // ECM$HIST_OS_REGISTERED_SW table.
        tableName = "ECM$HIST_OS_REGISTERED_SW";
        // Registered software applies the same 'N/A' version default and agent date format as the
        // OS components metric.
        snapshot.addEMMetricMD(
            new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                new HarvesterOCMMetricMD[] {
                    new HarvesterOCMMetricMD(
                        "ECM_OS_REGISTERED_SW",
                        new String [] { "mgmt_ecm_snapshot", tableName },
                        new String [] { null,
                                        "name",
                                        "vendor_name",
                                        "(NVL(t1.version, 'N/A'))",
		                                "(TO_CHAR(t1.installation_date, '" + AGENT_DATE_FORMAT + "'))",
                                        "installed_location",
                                        "description",
                                        "vendor_software_specific_info"
                                        } ) } ));
        // Registers the host snapshot with all the EM metrics added above. On 11.2 GC and later,
        // addSnapshotMD may still append the periodic target-version metric to it.
        addSnapshotMD(snapshot);
        // =============================================
        // Oracle Home snapshot metadata.
        // =============================================
        snapshot = new HarvesterSnapshotMD(
            "oracle_home",
            "oracle_home_config",
            "oracle_home",
            "oracle_home_config");
            
        // The inventory components EM metric feeds five OCM metrics. The first has an explicit
        // column mapping and a trailing true flag; the other four are given by name only and come
        // from the same EM metric. ComponentDependency, VersionedPatch, PatchedComponent and
        // HomeInfo have no column lists here.
        String invHistCompTableName = "ECM$HIST_INV_COMPONENTS";
        tableName = invHistCompTableName;
        
        snapshot.addEMMetricMD(
                new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                    new HarvesterOCMMetricMD[] {
                        new HarvesterOCMMetricMD(
                            "Component",
                            new String [] { "mgmt_ecm_snapshot", tableName },
                            new String [] { "name",
                                            "(NVL(t1.version, 'N/A'))",
                                            null,
			                                "(TO_CHAR(t1.timestamp, '" + AGENT_DATE_FORMAT + "'))",
                                            "is_top_level",
                                            "external_name",
                                            "description",
                                            "languages",
                                            "installed_location",
                                            "installer_version",
                                            "min_deinstaller_version",
                                            } , true),
                            new HarvesterOCMMetricMD("ComponentDependency"),
                            new HarvesterOCMMetricMD("VersionedPatch"),
                            new HarvesterOCMMetricMD(PATCH_COMP_OCM_NAME), 
                            new HarvesterOCMMetricMD(HOME_INFO_OCM_NAME)
                         } ));

        // The patches table feeds the Patch metric. It also feeds PATCH_COMP_OCM_NAME again, so
        // that OCM metric name is tied to two EM metrics of this snapshot.
        String tableName1 = "ECM$HIST_INV_PATCHES";            
        tableName = tableName1;
        
        snapshot.addEMMetricMD(
                new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                    new HarvesterOCMMetricMD[] {
                        new HarvesterOCMMetricMD(
                            ONEOFFS_METRIC_NAME,
                            new String [] { "mgmt_ecm_snapshot", tableName },
                            new String [] { "id",
                                            UPI_COLUMN_NAME_OR_NULL,
                                            null,
			                                "(TO_CHAR(t1.timestamp, '" + AGENT_DATE_FORMAT + "'))",
                                            "is_rollbackable"
                                            } , true),
                        new HarvesterOCMMetricMD(PATCH_COMP_OCM_NAME),
                        new HarvesterOCMMetricMD("PatchFixedBug")
                         } ));
        
        // Patchsets use the same 'N/A' version default and timestamp formatting as components,
        // with two positions left null.
        String tableName2 = "ECM$HIST_INV_PATCHSETS";
        tableName = tableName2;
        
        snapshot.addEMMetricMD(
                new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                    new HarvesterOCMMetricMD[] {
                        new HarvesterOCMMetricMD(
                            "Patchset",
                            new String [] { "mgmt_ecm_snapshot", tableName },
                            new String [] { "name",
                                            "(NVL(t1.version, 'N/A'))",
			                                "(TO_CHAR(t1.timestamp, '" + AGENT_DATE_FORMAT + "'))",
                                            "external_name",
                                            "description",
                                            null,
                                            null,
                                            "min_deinstaller_version"
                                            } , true) } ));
       
        // The oracle_home snapshot is always registered here, but populateRepository writes its
        // rows only when GC is 11.2 or later and ConvergenceUtil reports the oracle_home type as
        // converged.
        addSnapshotMD(snapshot);
           
        // =============================================
        // Oracle Database paired snapshot metadata.
        // =============================================

        HarvesterSnapshotMD scnMD;
        
        // A second oracle_database snapshot whose snapshot type differs from oracle_dbconfig. Its
        // m_snapshots key is therefore distinct, and both entries coexist.
        scnMD = new HarvesterSnapshotMD(
            "oracle_database",
            "oracle_storage",
            "oracle_database",
            "oracle_db_adrinfo");

         // A PERIODIC EM metric with collection frequency 7.0, which populateRepository writes as
         // the text "7.0" into mgmt_ocm_upl_periodic_full. Its single OCM metric takes its query
         // from an anonymous QueryInfo instead of a column list.
         scnMD.addEMMetricMD( new HarvesterEMMetricMD(
            "MGMT_ECM_SCN_INFO",
             HarvesterEMMetricMD.Kinds.PERIODIC,
                       7.0f,
                       new HarvesterOCMMetricMD [] { 
                           new HarvesterOCMMetricMD( new QueryInfo()                       {
                                      public String getMetricName()
                                        {
                                            return "scn_info";
                                        }
                                      public String getQuery()
                                        {
                                            // The first UNION branch returns one row of ten values
                                            // from DUAL, two of which are SYSDATE. The second
                                            // branch has WHERE 1=2 and so returns no rows, but it
                                            // carries the :tn and :tt binds. The result is always
                                            // one row with ten columns, which matches
                                            // getColumnCount.
                                            return      "SELECT "
                                                        + "1,2,3,4,5,6,7,SYSDATE,SYSDATE,10 FROM DUAL UNION "
                                                        + "SELECT "
                                                        + "1,2,3,4,5,6,7,SYSDATE,SYSDATE,10 FROM MGMT_TARGETS WHERE 1=2 AND "
                                                        + "TARGET_NAME = :tn  AND TARGET_TYPE = :tt ";
                                        }
                                      public int getParameterLayout()
                                        {
                                            // The same layout value is returned by the
                                            // target-version query, which binds the same two
                                            // names, :tn and :tt.
                                            return 2;
                                        }
                                      public int getColumnCount()
                                        {
                                            return 10;
                                        }
                                    })} ));
                                    
        addSnapshotMD(scnMD);

        // =============================================
        // Oracle Database snapshot metadata.
        // =============================================

        HarvesterSnapshotMD racDbSnapshot;
        // The single-instance and RAC database snapshots are built side by side. Most EM metric
        // objects below are added to both, so one object is referenced from two snapshots.
        snapshot = new HarvesterSnapshotMD(
            "oracle_database",
            "oracle_dbconfig",
            "oracle_database",
            "oracle_dbconfig");

        racDbSnapshot = new HarvesterSnapshotMD(
            "rac_database",
            "oracle_racconfig",
            "rac_database",
            "oracle_racconfig");

        // MGMT_DB_CONTROLFILES_ECM table.
        tableName = "MGMT_DB_CONTROLFILES_ECM";
        // Database tables pass null where host tables pass mgmt_ecm_snapshot as the first
        // source-table entry. The creation date is rendered through AGENT_DATE_FORMAT.
        HarvesterEMMetricMD emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "db_controlfiles",
                    new String [] { null, tableName },
                    new String [] { "file_name",
                                    "status",
		                            "(TO_CHAR(t1.creation_date, '" + AGENT_DATE_FORMAT + "'))",
                                    null,
                                    null,
                                    null
                                    } ) } );
        // The same emMD instance goes into both snapshots on these two lines. Any later change to
        // it shows up in each of them.
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // MGMT_DB_DATAFILES_ECM table.
        tableName = "MGMT_DB_DATAFILES_ECM";
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "db_datafiles",
                    new String [] { null, tableName },
                    new String [] { "file_name",
                                    "status",
                                    "tablespace_name",
                                    null,
                                    "autoextensible",
                                    "increment_by",
                                    "max_file_size",
                                    null,
                                    null
                                    } ) } );
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // MGMT_DB_DBNINSTANCEINFO_ECM table.
        tableName = "MGMT_DB_DBNINSTANCEINFO_ECM";
        // Most columns map directly. The next-to-last non-null entry reads the DBVersion target
        // property through a scalar subquery keyed on s.target_name and s.target_type, and yields
        // NULL when the target or that property is absent.
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "db_dbNInstanceInfo",
                    new String [] { null, tableName },
                    new String [] { "database_name",
                                    "global_name",
                                    "banner",
                                    "host_name",
                                    "instance_name",
                                    "(TO_CHAR(t1.startup_time, '" + AGENT_DATE_FORMAT + "'))",
                                    "logins",
                                    "log_mode",
                                    "open_mode",
                                    "characterset",
                                    "national_characterset",
                                    "default_temp_tablespace",
                                    null,
                                    null,
                                    null,
                                    "(SELECT property_value FROM mgmt_target_properties WHERE "
                                    + "target_guid = (SELECT target_guid FROM mgmt_targets WHERE "
                                    + "target_name = s.target_name AND target_type   = s.target_type ) "
                                    + "AND property_name='DBVersion' )",
                                    null,
                                    null
                                    } ) } );
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // MGMT_DB_FEATUREUSAGE table.
        emMD = new HarvesterEMMetricMD(
            "MGMT_DB_FEATUREUSAGE",
            HarvesterEMMetricMD.Kinds.PERIODIC,
            30.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD("db_feature_usage") } );
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // MGMT_DB_INIT_PARAMS_ECM table.
        tableName = "MGMT_DB_INIT_PARAMS_ECM";
        // Init parameters are added only to the single-instance snapshot, not to the RAC snapshot.
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "db_init_params",
                    new String [] { null, tableName },
                    new String [] { "name",
                                    "value",
                                    "isdefault"
                                    } ) } );
        snapshot.addEMMetricMD(emMD);

        // MGMT_DB_LICENSE_ECM table.
        tableName = "MGMT_DB_LICENSE_ECM";
        // The null third position keeps sessions_highwater and users_max at positions four and
        // five.
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "db_license",
                    new String [] { null, tableName },
                    new String [] { "sessions_max",
                                    "sessions_warning",
                                    null,
                                    "sessions_highwater",
                                    "users_max",
                                    } ) } );
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // MGMT_DB_OPTIONS_ECM table.
        tableName = "MGMT_DB_OPTIONS_ECM";
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "db_options",
                    new String [] { null, tableName },
                    new String [] { "name",
                                    "selected",
                                      } ) } );
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // MGMT_DB_REDOLOGS_ECM table.
        tableName = "MGMT_DB_REDOLOGS_ECM";
        // Redo logs leave five positions null; thread_num stays last at position ten.
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "db_redoLogs",
                    new String [] { null, tableName },
                    new String [] { "group_num",
                                    null,
                                    "members",
                                    "file_name",
                                    null,
                                    "logsize",
                                    null,
                                    null,
                                    null,
                                    "thread_num",
                                      } ) } );
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // MGMT_DB_ROLLBACK_SEGS_ECM table.
        tableName = "MGMT_DB_ROLLBACK_SEGS_ECM";
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "db_rollback_segs",
                    new String [] { null, tableName },
                    new String [] { "rollname",
                                    "status",
                                    "tablespace_name",
                                    "extents",
                                    null,
                                    "initial_size",
                                    "next_size",
                                    "maximum_extents",
                                    "minimum_extents",
                                    "pct_increase",
                                    "optsize",
                                    "aveactive",
                                    "wraps",
                                    "shrinks",
                                    "aveshrink",
                                    null
                                    } ) } );
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // MGMT_DB_SGA_ECM table.
        tableName = "MGMT_DB_SGA_ECM";
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "db_sga",
                    new String [] { null, tableName },
                    new String [] { "sganame",
                                    "sgasize"
                                    } ) } );
        snapshot.addEMMetricMD(emMD);
        // Not added to the RAC database snapshot.

        // MGMT_DB_TABLESPACES_ECM table.
        tableName = "MGMT_DB_TABLESPACES_ECM";
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "db_tablespaces",
                    new String [] { null, tableName },
                    new String [] { "tablespace_name",
                                    "status",
                                    "contents",
                                    "extent_management",
                                    "allocation_type",
                                    "logging",
                                    null,
                                    "initial_ext_size",
                                    "next_extent",
                                    "increment_by",
                                    "max_extents",
                                    null,
                                    "min_extents",
                                    "min_extlen",
                                    "segment_space_management",
                                    "block_size",
                                    "bigfile"
                                    } ) } );
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // MGMT_HA_INFO_ECM table.
        tableName = "MGMT_HA_INFO_ECM";
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "ha_info",
                    new String [] { null, tableName },
                    new String [] { "dbid",
                                    "log_mode",
                                    "force_logging",
                                    "database_role",
                                    "flashback_on",
                                    } ) } );
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // MGMT_HA_RMAN_CONFIG_ECM table.
        tableName = "MGMT_HA_RMAN_CONFIG_ECM";
        emMD = new HarvesterEMMetricMD(
            tableName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(
                    "ha_rman_config",
                    new String [] { null, tableName },
                    new String [] { "name",
                                    "value",
                                    } ) } );
        snapshot.addEMMetricMD(emMD);
        racDbSnapshot.addEMMetricMD(emMD);

        // rac-specific
        racDbSnapshot.addEMMetricMD(RacDatabaseUtil.getAssocMetric());
        
        // Each database snapshot is registered under its own target type, so each gets its own
        // m_snapshots key and its own m_targetTypes entry.
        addSnapshotMD(snapshot);
        addSnapshotMD(racDbSnapshot);
             
        // Application server snapshot with six ECM_HISTORICAL metrics. Only ConfigFiles converts a
        // date column, through AGENT_DATE_FORMAT.
        snapshot = new HarvesterSnapshotMD(
                "oracle_ias",
                "oracle_ias_config",
                "oracle_ias",
                "oracle_ias_config");
        
            // MGMT_IAS_CONFIGFILES table.
            tableName = "MGMT_IAS_CONFIGFILES";
            snapshot.addEMMetricMD(
                    new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                        new HarvesterOCMMetricMD[] {
                            new HarvesterOCMMetricMD(
                                "ConfigFiles",
                                new String [] { null, tableName },
                                new String [] { "displayfilepath",
                                                "filepath",
                                                null,
                                                "(TO_CHAR(t1.modificationtime, '" + AGENT_DATE_FORMAT + "'))" 
                                                } ) } ));
            
            tableName = "MGMT_IAS_CONSOLECONFIG";
            snapshot.addEMMetricMD(
                    new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                        new HarvesterOCMMetricMD[] {
                            new HarvesterOCMMetricMD(
                                "ConsoleConfig",
                                new String [] { null, tableName },
                                new String [] { "agentprotocol",
                                                "agenthost",
                                                "agentport",
                                                "agentpath",
                                                "consoleprotocol",
                                                "consolehost",
                                                "consoleport" } ) } ));
            tableName = "MGMT_IAS_DCMCONFIG";
            snapshot.addEMMetricMD(
                    new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                        new HarvesterOCMMetricMD[] {
                            new HarvesterOCMMetricMD(
                                "DCMConfig",
                                new String [] { null, tableName },
                                new String [] { "repositorytype" } ) } ));
            tableName = "MGMT_IAS_DEPLOYEDAPPS";
            snapshot.addEMMetricMD(
                    new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                        new HarvesterOCMMetricMD[] {
                            new HarvesterOCMMetricMD(
                                "DeployedApps",
                                new String [] { null, tableName },
                                new String [] { "oc4jinstancename",
                                                "applicationname" } ) } ));
            tableName = "MGMT_IAS_GENERAL";
            snapshot.addEMMetricMD(
                    new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                        new HarvesterOCMMetricMD[] {
                            new HarvesterOCMMetricMD(
                                "General",
                                new String [] { null, tableName },
                                new String [] { "installtype",
                                                "infrastructuredbname",
                                                "version" } ) } ));
            tableName = "MGMT_IAS_OPMNCONFIG";
            snapshot.addEMMetricMD(
                    new HarvesterEMMetricMD(tableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                        new HarvesterOCMMetricMD[] {
                            new HarvesterOCMMetricMD(
                                "OPMNConfig",
                                new String [] { null, tableName },
                                new String [] { "requestport",
                                                "remoteport",
                                                "localport",
                                                "usessl",
                                                "onsloglevel",
                                                "processmanagerloglevel" } ) } ));
        addSnapshotMD(snapshot);
        
        // The OVM snapshots are registered unconditionally. populateRepository skips writing their
        // rows when GC is older than 11.1.
        addSnapshotMD(OVMServerHarvester.createOVMVSSnapshotMD());
        addSnapshotMD(OVMServerHostHarvester.createOVMVSHostSnapshotMD());
        addSnapshotMD(OVMGuestVMHarvester.createOVMGuestMachineSnapshotMD());
        addSnapshotMD(OVMServerPoolHarvester.createOVMPoolSnapshotMD());
        
        // WebLogic, farm and J2EE application snapshots are also registered regardless of version.
        // Their rows are skipped in populateRepository before 11.1 GC.
        addSnapshotMD(WLServerHarvester.createWLSnapshotMD());
        addSnapshotMD(WLDomainHarvester.createWLDomainSnapshotMD());
        
        addSnapshotMD(WLClusterHarvester.createWLClusterSnapshotMD());
        
        addSnapshotMD(FarmHarvester.createFarmSnapshotMD());
        addSnapshotMD(J2eeApplicationHarvester.createJ2eeApplicationSnapshotMD());
        
        
        // Identity-management snapshots; populateRepository skips the target types it lists for
        // them when GC is older than 11.1.
        addSnapshotMD(IdmDipHarvester.createIDMDIPSnapshotMD());
        addSnapshotMD(IdmOifHarvester.createIDMOIFSnapshotMD());
        addSnapshotMD(IdmOidHarvester.createIDMOIDSnapshotMD());
        addSnapshotMD(IdmOvdHarvester.createIDMOVDSnapshotMD());
        
        // The Exadata snapshot is registered only for 11.1 GC and later.
        if(!GCVersion.pre11_1GC())
        {
            addSnapshotMD(ExadataHarvester.createExadataSnapshotMD());
        }

        // Database machine, Exadata grid and cluster group metadata.
        if(!GCVersion.pre11_2GC()) 
		{
			// Database machine, Exadata grid and cluster group snapshots are registered only for
			// 11.2 GC and later.
			addSnapshotMD(DbmachineHarvester.createDbmachineSnapshotMD());
			addSnapshotMD(ExadataGridHarvester.createExadataGridSnapshotMD());
			addSnapshotMD(ClusterGrpHarvester.createClusterGrpSnapshotMD());
        }
        
        // CHECKSTYLE.ON: LineLength
    }

    /**
     * Returns the singleton instance of this class.
     * @throws HarvesterException Thrown if it fails to build HarvesterSnapshotMD
     * instances.
     */
    public synchronized static HarvesterMetadata getInstance(OracleConnection conn) throws HarvesterException
    {
        // Lazy singleton guarded by the class lock. conn is used only on the first call; later
        // calls ignore it and return the same instance. s_metadata is assigned before the
        // converged step runs, so if that step throws, later calls return this instance without
        // retrying it.
        if (s_metadata == null)
        {
            s_metadata = new HarvesterMetadata(); 
            
            // The test target type is added before the converged overlay, so a converged type with
            // the same name can replace it.
            if(GCHarvesterEnv.isTestEnv())
            {
                // Add metadata of the synthetic target type we use for testing.
                s_metadata.addSnapshotMD(HarvesterTestTargetType.getTestSnapshot());
            }
            
            // Runs last so converged definitions replace the built-in ones registered by the
            // constructor.
            s_metadata.initializeConvergedTargetTypes(conn);
        }

        return s_metadata;
    }

    /**
     * Does nothing before 11.2 GC. Otherwise, each converged type named through the connection is
     * passed to replaceOrAddConvergedTargetType in list order, and the first failure stops the
     * remaining types.
     */
    private void initializeConvergedTargetTypes(OracleConnection conn) throws HarvesterException
    {
        // Nothing to do before 11.2 GC.
        if(GCVersion.pre11_2GC())
        {
            return;
        }

        List targetTypes = ConvergenceUtil.getListOfCovergedTargetTypes(conn);
        
        for (int i = 0; i < targetTypes.size(); i++) 
        {
            replaceOrAddConvergedTargetType((String)targetTypes.get(i), conn);
        }
    }
    
    /**
     * Returns null for a target type that never went through addSnapshotMD.
     */
    public HarvesterTargetTypeDO getHarvesterTargetType(String targetType)
    {
        return (HarvesterTargetTypeDO) m_targetTypes.get(targetType);
    }
    
    /**
     * Checks if a HarvesterSnapshotMD exists for the specified converged target type.
     * In this case, it is deleted. Next, for the given converged target type, it updates
     * its m_snapshots with the converged HarvesterSnapshotMD.  
     * @param targetType Converged target type for which a HarvesterSnapshotMD 
     * must be added.
     * @throws HarvesterException Thrown if it fails to get either new or old converged
     *                            HarvesterSnapshotMD.  
     */
    public void replaceOrAddConvergedTargetType(String targetType, OracleConnection conn)
    throws HarvesterException
    {   
        // Both the converged definition and the fake home/host answers are obtained through conn
        // for this target type.
        ConvergedTargetTypeInfo ctti = ConvergedTargetTypeManager.getConvergedTargetTypeInfo(targetType);
        List harvesterSnapshotMDs = ctti.getHarvesterSnapshotMDs(conn);
        // With no converged snapshots, the existing entries for this type are left exactly as they
        // were.
        if( harvesterSnapshotMDs == null || harvesterSnapshotMDs.isEmpty())
        {
            s_log.error("Converged target type " + targetType + " has no HarvesterSnapshotMD. " +
                "Ignoring this converged target type and will continue with GC Harvesting with older " +
                "unconverged definition of the target type (if any).");
            return;
            
        }
        // Keys are collected first and removed in a second loop, because removing from a HashMap
        // while iterating its keySet throws ConcurrentModificationException.
        ArrayList keysToBeRemoved = new ArrayList();
        for (String mapKey : (Set<String>) m_snapshots.keySet()) 
        {
            HarvesterSnapshotMD metadata = (HarvesterSnapshotMD)m_snapshots.get(mapKey);
            String CurrentTargetType = metadata.getHarvesterTargetType();
            String currentOcmTTChild = metadata.getOCMTargetType();
            
            // An entry is removed only when both its harvester target type and its OCM target type
            // equal the converged type. Entries where only one of the two matches stay in place.
            if( CurrentTargetType.equals(targetType) && currentOcmTTChild.equals(targetType) )
            {
                keysToBeRemoved.add(mapKey);
            }
        }
        for (int i = 0; i < keysToBeRemoved.size(); i++) 
        {
            m_snapshots.remove(keysToBeRemoved.get(i));
        }
        for (int i = 0; i < harvesterSnapshotMDs.size(); i++) 
        {
            // Adds each converged snapshot with isNewConvergedTargetType set to true.
            // hasFakeOracleHome and hasFakeHost are called again for every snapshot. The
            // m_targetTypes entry for the type is overwritten rather than removed.
            addSnapshotMD((HarvesterSnapshotMD)harvesterSnapshotMDs.get(i), true, ctti.hasFakeOracleHome(conn), ctti.hasFakeHost(conn));
        }
    }
    
    /**
     * Built-in registrations mark the target type as not newly converged, with no fake home and no
     * fake host.
     */
    private boolean addSnapshotMD(HarvesterSnapshotMD md) throws HarvesterException
    {
    	return addSnapshotMD(md, false, false, false);
    }

    
    private boolean addSnapshotMD(HarvesterSnapshotMD md, boolean isNewConvergedTargetType, boolean hasFakeHome, boolean hasFakeHost ) throws HarvesterException
    {
        // Null is rejected with an unchecked IllegalArgumentException rather than a
        // HarvesterException.
        if (md == null)
        {
            throw new IllegalArgumentException(
                "GC OCM Harvester: null parameter passed to "
                + "HarvesterMetadata.addSnapshotMD method");
        }

        // add target version metric if required
        if(!GCVersion.pre11_2GC())
            addTargetVersionMetricIfRequired( md );
        // The target-type entry is replaced on every call, so the last registration for a target
        // type decides its flags. For example, oracle_database is registered twice in the
        // constructor, both times with all flags false.
        HarvesterTargetTypeDO tt = new HarvesterTargetTypeDO(md.getHarvesterTargetType(), isNewConvergedTargetType, hasFakeHome, hasFakeHost);
        m_targetTypes.put(md.getHarvesterTargetType(), tt );
        
        // Returns true when the key was already present, in which case the earlier snapshot is
        // replaced.
        return null != m_snapshots.put(md.getHarvesterTargetType()
		    +   KEY_SEPARATOR
		    +   md.getHarvesterSnapshotType(),
		            md);
	}
    
    /**
     * Public, so it can also be called on snapshots outside addSnapshotMD. A missing default
     * collection is tolerated; any other failure becomes a HarvesterException.
     */
    public void addTargetVersionMetricIfRequired( HarvesterSnapshotMD md ) throws HarvesterException
    {
        String tt = md.getOCMTargetType();
        //Get the collection for this target type and check if it has "ECM_TARGET_VERSIONS" metric.
        String ocmSnapshotType = md.getOCMSnapshotType();
        CollectionList colls;
        try
        {
            // Loads the default collections of the OCM target type. A FileNotFoundException here
            // means there is none, and it is handled below without failing.
            colls = new CollectionList( tt );
            
            if (colls != null)
            {
                for (int i = 0; i < colls.size(); i++)
                {
                    Collection col = (Collection)colls.get(i);
                    // Only the collection whose name equals the snapshot's OCM snapshot type is
                    // inspected for the version metric.
                    if (col.getCollectionName().equals(ocmSnapshotType))
                    {
                        for (Object metricName : col.getMetrics())
                        {
				    		// Each metric equal to ECM_TARGET_VERSIONS triggers the check.
				    		// Repeated matches do not add the metric twice, because the check
				    		// first looks for an existing one.
				    		if(metricName.equals(TARGET_VERSION_METRIC))
				    		{
				    		    // need to add the periodic EM metric also
				    		    processMetadataCheckForTargetVersionMetric(md, tt);
				    		}
				    		
				    	}
                    }
                }
            }
        }
        catch (FileNotFoundException fe)
        {
            // No default collection file exists for this target type.
            String errMsg = "Failed to get default collection file for this targettype which is " + tt + fe.getMessage();
            // A missing collection file is logged only at debug level. The snapshot is left
            // without the periodic version metric, and registration continues.
            if(s_log.isDebugEnabled())
            {
                s_log.debug("GC OCM Harvester: " + errMsg);
            }
        }
        catch (Exception e)
        {
            // Any other failure aborts registration. When this happens during construction,
            // getInstance throws and no singleton is built.
            String errMsg = "Failed to get collection data" + tt + e.getMessage();
            s_log.error("GC OCM Harvester: " + errMsg);
            throw new HarvesterException(errMsg, e);
        }
        
    }

	/**
	 * A new HarvesterEMMetricMD is built on each call, so no two snapshots share this object. It
	 * is PERIODIC with frequency 30.0, and its query returns one column, the non-null
	 * target_version from gc$global_target_properties for the bound target name and type.
	 */
	private HarvesterEMMetricMD getPeriodicEMMetricForTargetVersion() {
		return new HarvesterEMMetricMD(
		    MGMT_TARGET_VERSION_METRIC,
		    HarvesterEMMetricMD.Kinds.PERIODIC,
		    30.0f,
		    new HarvesterOCMMetricMD [] { 
		    new HarvesterOCMMetricMD(
		        new QueryInfo() {
		            public String getMetricName() {
		                return TARGET_VERSION_METRIC;
		            }
		            public String getQuery() {
		                return "select target_version from gc$global_target_properties where target_name = :tn and target_type = :tt and target_version is not null";
		            }
		            public int getParameterLayout() {
		                return 2;
		            }
		            public int getColumnCount() {
		                return 1;
		            }
		        }) } );
	}

    /**
     * Check to see if this target type has the version metric. 
     * Add a version metric periodic metric if required to the snapshot metadata we have built for this target type.
     * @param md metadata of the snapshot for this target type
     * @param tt OCM target type
     */
    private void processMetadataCheckForTargetVersionMetric(HarvesterSnapshotMD md, String tt) 
    {
        // If the target metadata does not define the version metric we do
        // not need to do anything.
        boolean findTargetVersion = false;
        // The version metric is added only when the OCM target type's metadata defines
        // ECM_TARGET_VERSIONS; otherwise the method returns without changes.
        if(TargetMetadataUtil.getTargetMetadata(tt).getMetric(TARGET_VERSION_METRIC) == null)
        {
            findTargetVersion = false;            
        }
        else
         findTargetVersion = true;

        if (findTargetVersion == false)
        {
            return;
        }
        
        // Otherwise build a periodic EM metric and add the resulting
        // HarvesterEMMetricMD to the containing HarvesterSnapshotMD instance,
        // unless the snapshot already has a target version metric.

        boolean alreadyAdded = false;
        // The existing-metric check looks up the snapshot's EM metrics under the name
        // ECM_TARGET_VERSIONS.
        if(md.getEMMetricMD(TARGET_VERSION_METRIC) != null)
        {
            alreadyAdded = true;
        }

        // Don't add it if already added.
        if (!alreadyAdded)
        {
            // Adding to md here changes the same object that addSnapshotMD stores in m_snapshots.
            HarvesterEMMetricMD periodicEMMetricMD = getPeriodicEMMetricForTargetVersion();
            md.addEMMetricMD(periodicEMMetricMD);
        }
    }
    
    /**
     * This method calculates the keys by concatenating passed targetType and
     * snapshotType strings and then
     * gets the snapshot metadata object and returns it.
     * @param targetType Target type.
     * @param snapshotType Snapshot type.
     * @return HarvesterSnapshotMD for the passed target type and snapshot type,
     * or null if there is none.
     */
    HarvesterSnapshotMD getSnapshotMD(String targetType, String snapshotType)
    {
        // The key must use KEY_SEPARATOR exactly as addSnapshotMD does; a null argument simply
        // becomes the text "null" inside the key.
        return (HarvesterSnapshotMD) m_snapshots
                .get(targetType + KEY_SEPARATOR + snapshotType);
    }
    
    

     /**
     * Compare this instance's major and minor versions with those available in a repository.
     * @param conn Must be non-null.
     * @return One of the VersionCompareResult constants.
     * @throws HarvesterException Thrown if it fails to get a connection to the repository or some
     * other exception occurs while executing a SQL statement to read the version.
     */
    static int compareVersionVsRepository(
        OracleConnection conn) throws HarvesterException
    {
        // A null result means either stored value is missing. That case is answered before any
        // subtraction.
        int[] repVersion = getRepositoryMetadataVersion(conn);
        
        if (repVersion == null)
        {
            return VersionCompareResult.REP_IS_NOT_SET;
        }

        // Differences are computed as repository minus this code. For example, with 6.0 here and
        // 6.2 stored, majorDiff is 0 and minorDiff is 2.
        int majorDiff = repVersion[0] - MAJOR_VERSION;
        int minorDiff = repVersion[1] - MINOR_VERSION;

        if (majorDiff == 0)
        {
            if (minorDiff == 0)
            {
                return VersionCompareResult.SAME;
            }
            else
            {
                // A positive minorDiff means the repository's minor number is higher, which gives
                // MAJOR_SAME_MINOR_LESS_THAN_REP (-1). A stored 6.2 therefore yields -1, and a
                // stored 6.0 yields SAME.
                return (minorDiff > 0)
                    ? VersionCompareResult.MAJOR_SAME_MINOR_LESS_THAN_REP
                    : VersionCompareResult.MAJOR_SAME_MINOR_GREATER_THAN_REP;
            }
        }
        else
        {
            // When the majors differ, the minors are ignored. A stored 7.0 gives majorDiff 1 and
            // MAJOR_LESS_THAN_REP (-2); a stored 5.9 gives -1 and MAJOR_GREATER_THAN_REP (2).
            return (majorDiff > 0)
                    ? VersionCompareResult.MAJOR_LESS_THAN_REP
                    : VersionCompareResult.MAJOR_GREATER_THAN_REP;
        }
    }

    /**
     * Adds the targets of new target types to the repository for OCM uploads.
     * @param conn A connection to the repository.
     * @throws HarvesterException Thrown if executing the SQL statement fails.
     */
    public void populateNewTargetsInRepository(
            OracleConnection conn)
    throws HarvesterException
    {
        
        OracleCallableStatement limitStmt = null;
        try
        {
            // The statement text comes from HarvesterJobUtils under the key ADD_TARGETS_FOR_NEW_TT
            // and runs with no binds. This method issues no commit itself.
            limitStmt = (OracleCallableStatement) conn.prepareCall(HarvesterJobUtils
                    .getQuery("ADD_TARGETS_FOR_NEW_TT"));

            limitStmt.execute();
        }
        catch (SQLException e)
        {
            String errMsg = "Failed to add new targets to repository for OCM uploads: " +  e.getMessage();
            s_log.error("GC OCM Harvester: " + errMsg);
            throw new HarvesterException(errMsg, e);
        }
        finally
        {
            // Closed in finally, so the statement is released whether execute succeeds or throws.
            JDBCUtil.close(limitStmt);
        }
    }
    /**
     * Add the metadata held by this instance to a repository for OCM uploads.
     * @param conn A connection to the repository.
     * @throws HarvesterException Thrown if it fails to get a connection to the repository or some
     * other exception occurs while executing a SQL statement to populate a table
     * for the overall metadata or for periodic full metadata.
     */
    public void populateRepository(
        OracleConnection conn) throws HarvesterException
    {
        // Clear the metadata tables before repopulating them.
        
        OracleCallableStatement limitStmt = null;
        try
        {
            // TRUNCATE is DDL, so it runs inside PL/SQL through EXECUTE IMMEDIATE. Oracle commits
            // DDL immediately, so if a later step fails, both tables stay empty until the next
            // successful run.
            limitStmt = (OracleCallableStatement) conn.prepareCall("BEGIN "
            + "EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_md_tbls'; "
            + " EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_periodic_full'; "
            + "END;");

            limitStmt.execute();
        }
        catch (SQLException e)
        {
            String errMsg = "Failed to clear metadata tables before [re]populating them: "
                + e.getMessage();
            s_log.error("GC OCM Harvester: " + errMsg);
            throw new HarvesterException(errMsg, e);
        }
        finally
        {
            // The statement is closed even when truncation fails, before the HarvesterException
            // leaves the method.
            JDBCUtil.close(limitStmt);
        }

        // Rows to insert into each table.
        // These are Object[] instances.
        ArrayList overallParams  = null;
        ArrayList periodicParams = null;

        HarvesterSnapshotMD        md;

        Iterator   snapshotsIter;
        // A HashMap values view has no defined order, so snapshots are written in an unspecified
        // order.
        java.util.Collection snapshots = m_snapshots.values();


        String targetType;
        String snapshotType;
        String emMetric;
        HarvesterEMMetricMD emMetricMD;
        float frequency       = 0.0f;
        int   kind;
        // Read once and reused in the skip checks below, unlike pre11_2GC, which is queried again
        // where needed.
        boolean pre_11_1GC    = GCVersion.pre11_1GC();
        
        // Loop over all snapshots, and then over all their metrics.        
        if(snapshots != null)
        {
            snapshotsIter = snapshots.iterator();
            if(snapshotsIter != null)
            {
                while(snapshotsIter.hasNext())
                {
                    // Get the snapshot metadata.
                    md             = (HarvesterSnapshotMD) snapshotsIter.next();
                    targetType     = md.getHarvesterTargetType();
                    snapshotType   = md.getHarvesterSnapshotType();
                    Set metricNamesSet = md.getMetricNames();
                    
                    boolean 
                        skip_because_of_version = false;
                    
                    // The OVM target types produce no rows when GC is older than 11.1.
                    if(
                        (
                        "oracle_vm_server".equals(targetType)
                        || "oracle_vm_server_pool".equals(targetType)
                        || "oracle_vm_guest".equals(targetType) 
                        || "oracle_vm_server_host".equals(targetType)
                        ) && pre_11_1GC == true
                        )
                    {
                        skip_because_of_version = true;
                    } 
                    // WebLogic, J2EE application and farm target types likewise produce no rows
                    // before 11.1 GC.
                    if(
                        (
                         "weblogic_domain".equals(targetType) 
                         || "weblogic_j2eeserver".equals(targetType)
                         || "weblogic_cluster".equals(targetType)
                         || "j2ee_application".equals(targetType)
                         || "oracle_ias_farm".equals(targetType)
                        ) && pre_11_1GC == true
                        )
                    {
                        skip_because_of_version = true;
                    } 
                    // Not uploaded before 11.1 GC.
                    if(
                        (
                        "oracle_eps_server".equals(targetType) 
                        || "oracle_federation".equals(targetType)
                        || "oracle_ldap".equals(targetType) && "oracle_ldap_11g_config".equals(snapshotType)
                        || "oracle_ovd".equals(targetType)
                        ) && pre_11_1GC == true
                        )
                    {
                        // In the condition above, && binds tighter than ||. oracle_ldap is
                        // therefore skipped only for snapshot oracle_ldap_11g_config, while
                        // oracle_eps_server, oracle_federation and oracle_ovd are skipped for
                        // every snapshot; the outer parentheses apply the 11.1 check to all four.
                        skip_because_of_version = true;
                    }
                    
                    // A null metric set goes through the same flag, so no iterator is taken from
                    // it.
                    if(metricNamesSet == null)
                    {
                        // No metric names for this snapshot: no rows are added for it.
                        skip_because_of_version = true;
                    }
                    
					// oracle_home rows are written only on 11.2 GC or later and only when the
					// repository reports the type as converged. isConverged is queried through
					// conn for each oracle_home snapshot.
					if ("oracle_home".equals(targetType)
					    && (GCVersion.pre11_2GC() || !ConvergenceUtil.isConverged(targetType, conn))) 
					{
                        skip_because_of_version = true;
					}
                    
                    // Skipped snapshots still reach the commit below.
                    if ( !skip_because_of_version) 
                    {
                        Iterator metricNames = metricNamesSet.iterator();
                        // No rows are added for this collection if there is no iterator.

                        if(metricNames != null)
                        {
                            // Fresh lists for each snapshot mean each batch insert carries only
                            // the current snapshot's rows.
                            overallParams  = new ArrayList();
                            periodicParams = new ArrayList(1);                         

                            // Loop over all metrics for this target type - snapshot type.
                            // Add table rows as appropriate.
                            while(metricNames.hasNext())
                            {
                                // Add a row for this metric.
                                emMetric   = (String) metricNames.next();
                                // Every name in getMetricNames is expected to resolve to an EM
                                // metric here, since getKind is called on the result directly.
                                emMetricMD = md.getEMMetricMD(emMetric);
                                kind       = emMetricMD.getKind();
                                // Every metric gets an overall row carrying its kind. For example,
                                // MGMT_DB_FEATUREUSAGE in the oracle_dbconfig snapshot gets an
                                // overall row with the PERIODIC kind and also a periodic row
                                // below.
                                overallParams.add(
                                    new Object[]{
                                        targetType,
                                        snapshotType,
                                        emMetric,
                                        new Integer(kind)
                                    });
                                // Periodic full metric.
                                if(kind == HarvesterEMMetricMD.Kinds.PERIODIC)
                                {
                                    // The float is turned into text by concatenation, so 30.0f
                                    // becomes "30.0" and 7.0f becomes "7.0" in the period column.
                                    frequency = emMetricMD.getCollectionFrequency();
                                    periodicParams.add(
                                        new Object[]{
                                            targetType,
                                            snapshotType,
                                            emMetric,
                                            frequency + ""
                                        });                                
                                }
                            }

                            // Records whether the overall insert finished, so the error handler
                            // reports and logs the batch that actually failed.
                            boolean overallDone = false;

                            // Execute array inserts for the 2 types of models.
                            try
                            {
                                // Overall models.
                                TrackUtilities.executePreparedStatement(
                                        conn,
                                        "INSERT /*+ APPEND */ "
                                        + "INTO mgmt_ocm_upl_md_tbls "
                                        + " (target_type, snapshot_type, table_name, kind) "
                                        + " VALUES (?, ?, ?, ?) ", new int[]
                                                                           {
                                                                                   1,
                                                                                   1,
                                                                                   1,
                                                                                   2 }, overallParams, null,
                                        null,
                                        true);
                                overallDone = true;
                                // Periodic full models.
                                if(!periodicParams.isEmpty())
                                {
                                    // The periodic insert is skipped when the snapshot has no
                                    // PERIODIC metric, so no empty batch is sent.
                                    TrackUtilities.executePreparedStatement(
                                            conn,
                                            "INSERT /*+ APPEND */ "
                                            + "INTO mgmt_ocm_upl_periodic_full "
                                            + " (target_type, snapshot_type, table_name, period) "
                                            + " VALUES (?, ?, ?, ?) ", new int[]
                                                                               {
                                                                                       1,
                                                                                       1,
                                                                                       1,
                                                                                       1 }, periodicParams, null,
                                                                                       null,
                                            true);
                                }
                            }
                            catch(Exception sqle)
                            {
                                // The message names the overall table unless the overall insert
                                // had already succeeded. Every row of the failing batch is then
                                // logged before rethrowing.
                                String errMsg = "Failed to populate "
                                    + (overallDone ? "periodic" : "overall")
                                    + " table: " + sqle.getMessage();
                                s_log.error("GC OCM Harvester: " + errMsg);
                                ArrayList ar = overallDone
                                    ? periodicParams
                                    : overallParams;
                                s_log.error("GC OCM Harvester: Parameters: ");
                                if(ar == null)
                                {
                                    s_log.error("none");
                                }
                                else
                                {
                                    int len = ar.size();
                                    for(int i = 0 ; i < len ; ++i)
                                    {
                                        s_log.error(Arrays.asList((Object[]) ar.get(i)).toString());    
                                    }
                                }
                                throw new HarvesterException(errMsg, sqle);
                            }
                        }
                        
                    }
                    // Commit.
                    try
                    {
                        // Commits after each snapshot, including skipped ones. Rows of earlier
                        // snapshots stay committed if a later snapshot fails.
                        conn.commit();
                    }
                    catch (SQLException e)
                    {
                        String errMsg =
                            "Failed to commit connection while populating metadata: "
                            + e.getMessage();
                        s_log.error("GC OCM Harvester: " + errMsg);
                        throw new HarvesterException(errMsg, e);
                    }
                }
            }
        }

        // Set the version in the repository.
        ArrayList versionParams = new ArrayList(1);
        versionParams.add(
            new Object[]{
                new Integer(MAJOR_VERSION),
                new Integer(MAJOR_VERSION),
                new Integer(MINOR_VERSION),
                new Integer(MINOR_VERSION)
                });

        // Each MERGE updates the named property if present and inserts it otherwise. The binds
        // appear in the order update-major, insert-major, update-minor, insert-minor, and the
        // block commits itself.
        final String SQL_INSERT =
          "BEGIN\n\n"
        + "  MERGE INTO mgmt_ocm_upl_props p\n"
        + "  USING dual \n"
        + "     ON ( name = 'major_version' )\n"
        + "   WHEN MATCHED THEN UPDATE SET p.num_value = ?\n"
        + "   WHEN NOT MATCHED THEN INSERT (name, num_value)\n"
        + "        VALUES ('major_version', ?);\n\n"
        + "  MERGE INTO mgmt_ocm_upl_props p\n"
        + "  USING dual \n"
        + "     ON ( name = 'minor_version' )\n"
        + "   WHEN MATCHED THEN UPDATE SET p.num_value = ?\n"
        + "   WHEN NOT MATCHED THEN INSERT (name, num_value)\n"
        + "        VALUES ('minor_version', ?);\n\n"
        + "   COMMIT;\n"
        + "\nEND;\n"
        ;


        // The four Integer binds follow the MERGE order: major twice, then minor twice.
        try
        {
            // Versions.
            TrackUtilities.executeCallableStatement(
                conn,
                SQL_INSERT, new int[]
                                   { 2,
                                     2,
                                     2,
                                     2 }, new Object [] {
 			        new Integer(MAJOR_VERSION),
                    new Integer(MAJOR_VERSION),
                    new Integer(MINOR_VERSION),
                    new Integer(MINOR_VERSION) }, 0);
        }
        catch (Exception e)
        {
            String errMsg =
                "Failed to populate version information after populating metadata tables: "
                + e.getMessage();
            s_log.error("GC OCM Harvester: " + errMsg);
            throw new HarvesterException(errMsg, e);
        }  
        // Populate information for new target types .
        if (!GCVersion.pre11_2GC()) 
        {
            // On 11.2 GC and later, the target-type map is written after the version stamp.
            // Earlier GC versions get no target-type rows from this method.
            HarvesterTargetTypeDAO.insertOrUpdateTargetTypes(m_targetTypes, conn);
        }
    }  
    
    /**
     * This function returns major and minor version numbers of the GCO 
     * metadata set existing currently in the repository, or null, if not set.
     * If failed, exception is thrown to indicate an error status should be propagate.
     * 
     * @param conn Connection to the repository.
     * @return  array of {major, minor} version on success, or null if
     *      no version is set in the repository.
     * @exception HarvesterException Thrown if it fails to get a connection to the repository or some
     * other exception occurs while executing a SQL statement to read a table
     */
    static int [] getRepositoryMetadataVersion(
            OracleConnection conn)  throws HarvesterException
    {
        // Query for the major and minor metadata version.
        final String sqlSelectBC =
            "SELECT "
            + "(SELECT num_value FROM mgmt_ocm_upl_props WHERE name = 'major_version'), "
            + "   (SELECT num_value FROM mgmt_ocm_upl_props WHERE name = 'minor_version') "
            + "  FROM dual ";

        // Two scalar subqueries selected from dual always return exactly one row. A missing
        // property shows up as a null column rather than a missing row.
        ArrayList dbRows = null;
        try
        {
            dbRows = TrackUtilities.executePreparedStatement(
                conn,
                        sqlSelectBC, 
                        null, 
                        null, 
                        new int[] { 2, 2 },
                        new int[] { 0, 0 },
                        false);
        }
        catch (Exception sqle)
        {
            String errMsg =
                "Failed to get repository metadata version for OCM upload metadata: "
                + sqle.getMessage();
            s_log.error("GC OCM Harvester: " + errMsg);
            throw new HarvesterException(errMsg, sqle);
        }  
        
        // An empty or null result is treated as an error, not as "version not set".
        if ((dbRows == null) || dbRows.isEmpty())
        {
            // There must be exactly 1 row.
            String errMsg =
                  "Failed to get repository metadata version for OCM upload metadata: "
                + "no rows returned but expected exactly 1 row with version information.";
            s_log.error("GC OCM Harvester: " + errMsg);
            throw new HarvesterException(errMsg);
        }

        // Null values indicate that the version is not set. Return null and let caller judge whether
        // this is error or not.
        Integer major = (Integer) (((Object[])dbRows.get(0))[0]); 
        // Both columns are read from the first row and cast to Integer.
        Integer minor = (Integer) (((Object[])dbRows.get(0))[1]); 
        
        // If either value is null, the version counts as unset. For example, with major stored and
        // minor missing this returns null, and compareVersionVsRepository answers REP_IS_NOT_SET.
        if ((major == null) || (minor == null))
        {
            return null;
        }
        
        return new int [] {major.intValue(), minor.intValue()};
    }
}
