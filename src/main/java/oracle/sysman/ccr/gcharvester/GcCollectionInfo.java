/*
 * Maps one harvested EM target onto one or more OCM Target objects, and does all of it in the
 * constructor. It first normalizes timezone, host and home path. It then derives the OCM target
 * name, unique id, fake-host and fake-home flags and extra properties, either from per-target-type
 * rules that query repository tables over the given connection or from a ConvergedTargetTypeInfo.
 * getOCMTargetInstance uses those values to build the GC context list, register it with
 * GCContextManager and create one Target per context. If any resulting Target has a null timezone,
 * the constructor builds a second instance with "GMT" and adopts that instance's targets.
 */
package oracle.sysman.ccr.gcharvester;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.collector.gcontext.GCContext;
import oracle.sysman.ccr.collector.gcontext.GCContextList;
import oracle.sysman.ccr.collector.gcontext.GCContextManager;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.gcharvester.gcontext.GCContextFactory;
import oracle.sysman.ccr.gcharvester.targettype.TargetMetadataUtil;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergenceUtil;
import oracle.sysman.ccr.gcharvester.ti.common.ConvergedTargetTypeManager;
import oracle.sysman.ccr.gcharvester.ti.common.HarvesterTargetProperies;
import oracle.sysman.ccr.gcharvester.ti.database.RacDatabaseUtil;
import oracle.sysman.ccr.gcharvester.ti.exadata.DbmachineUtil;
import oracle.sysman.ccr.gcharvester.ti.exadata.ExadataGridUtil;
import oracle.sysman.ccr.gcharvester.ti.exadata.ExadataUtil;
import oracle.sysman.ccr.gcharvester.ti.idm.IDMUtil;
import oracle.sysman.ccr.gcharvester.ti.self_monitor.EMSystemUtil;
import oracle.sysman.ccr.gcharvester.ti.weblogic.WLUtil;
import oracle.sysman.ccr.gcharvester.util.GCHarvesterEnv;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.eml.ecm.track.TrackUtilities;
import oracle.sysman.util.jdk.StringUtil;

import org.apache.log4j.Category;
import org.xml.sax.SAXException;

/**
 * Holds the EM-side and OCM-side identity of one target for a collection run. Every field is set
 * in the constructor except two: m_ocmMetricInfos, which changeMetricListForFullCollection can
 * replace, and m_lastOhMetricIsEmpty, which is changed only through its setter.
 */
public class GcCollectionInfo {

    /**
     * Prefix of the exception text raised when no OCM target name could be derived; the
     * constructor appends the EM target name, harvester target type and snapshot type.
     */
    static final String OCM_TARGET_NAME_IS_NULL = "Could not determine OCM target name";

    /**
     * Connection used by every repository lookup in this class; the query helpers cast it to
     * OracleConnection, so it must be of that type.
     */
    private java.sql.Connection m_connection = null;

    private String m_emTargetName = null;

    private String m_emDisplayTargetName = null;

    /**
     * Harvester target type; its exact string value selects which derivation branch the
     * constructor runs.
     */
    private String m_harvesterTargetType = null;

    private String m_harvesterSnapshotType = null;

    /**
     * Forced to "GMT" for "host", "oracle_home" and "oracle_vm_server_host" targets, otherwise the
     * caller's zone; passed to every Target and reported in the retry log message.
     */
    private String m_emTargetTimezone = null;

    /**
     * Lower-cased copy of the caller's host name, which several target types replace with a
     * repository lookup; stays null when the caller gives no host name.
     */
    private String m_emHostName = null;

    /**
     * Adjusted home path: "N/A" for hosts and several virtual or grid types, a fixed cell path for
     * cell targets, or a home looked up from the repository.
     */
    private String m_emHomePath = null;

    /**
     * May arrive pre-set from the caller (the GMT retry passes the first attempt's name), in which
     * case the default name derivation below is skipped.
     */
    private String m_ocmTargetName = null;

    private String m_ocmTargetType = null;

    private String m_ocmSnapshotType = null;

    /**
     * Metric descriptors for this collection; replaced with every OCM metric of the snapshot when
     * a GC context is an out-of-place upgrade.
     */
    private ArrayList m_ocmMetricInfos = null;

    /**
     * Read and written only through the package-private accessors; nothing in this class sets it
     * otherwise.
     */
    private boolean m_lastOhMetricIsEmpty = false;

    /**
     * Targets built for this EM target: one per GC context, or a single one when the GC version is
     * pre-11.1.
     */
    private List m_ocmTargets = null;

    private static final Category s_log = Category.getInstance(GcCollectionInfo.class.getName());

    /**
     * Convenience form that passes a null OCM target name, so the name is always derived from the
     * target type.
     */
    GcCollectionInfo(
            java.sql.Connection conn,
            String targetName,
            String displayTargetName,
            String targetVersion,
            String targetType,
            String snapshotType,
            String targetTimezone,
            String targetHostName,
            String emHomePath,
            String gcHomePath,
            String ocmTargetType,
            String ocmSnapshotType,
            ArrayList metricInfo
        )
        throws HarvesterException
    {
        this(conn,
             targetName,
             displayTargetName,
             targetVersion,
             targetType,
             snapshotType,
             targetTimezone,
             targetHostName,
             emHomePath,
             gcHomePath,
             ocmTargetType,
             ocmSnapshotType,
             metricInfo,
             null);
    }


    /**
     * Resolves all identity fields and builds m_ocmTargets. Throws HarvesterException when the OCM
     * target name ends up null or empty, rethrows HarvesterException unchanged, and wraps any
     * other Throwable. It may construct one nested instance with "GMT" when a Target came back
     * without a timezone.
     */
    GcCollectionInfo(
            java.sql.Connection conn,
            String targetName,
            String displayTargetName,
            String targetVersion,
            String targetType,
            String snapshotType,
            String targetTimezone,
            String targetHostName,
            String emHomePath,
            String gcHomePath,
            String ocmTargetType,
            String ocmSnapshotType,
            ArrayList metricInfo,
            String ocmTargetName
        )
        throws HarvesterException
    {
        // Defaults for the per-type derivation: no unique id, real host, real home, no forced
        // proxy. Only the branches below change them.
        m_connection = conn;
        String   uniqueId = null;
        boolean fakeHost = false;
        boolean fakeOracleHome = false;
        boolean isProxy = false;
        // add additionalproperties
        Map addtionalProperties = null;

        m_emTargetName = targetName;
        m_emDisplayTargetName = displayTargetName;
        m_harvesterTargetType = targetType;
        m_harvesterSnapshotType = snapshotType;

        // Taken from the environment for the per-type path; the converged path overrides it to
        // true.
        boolean globalGCForced = GCHarvesterEnv.isGlobalGCForced();
        // Host and oracle_home targets always use GMT; a host has "N/A" as its home path, while an
        // oracle_home keeps the caller's path.
        if ("host".equals(m_harvesterTargetType) || "oracle_home".equals(m_harvesterTargetType)) {
	    // Force GMT
            //
	    m_emTargetTimezone = "GMT";

            if ("host".equals(m_harvesterTargetType)) {
                m_emHomePath = "N/A";
            } else {
                m_emHomePath = emHomePath;
            }
        } else {
            m_emTargetTimezone = targetTimezone;
            m_emHomePath = emHomePath;
        }
        // A null host name leaves m_emHostName null unless a type branch fills it;
        // getOCMTargetInstance later rejects a null or empty host.
        if (targetHostName != null) {
	    m_emHostName = targetHostName.toLowerCase();
        }

        // originalHomePath keeps the caller's raw path for the GC context factory, while
        // normalHomePath follows the adjusted path used for properties and as the gcHomePath
        // fallback. For example, a "host" target given "/u01/oh" keeps "/u01/oh" here, but
        // normalHomePath is "N/A".
        String originalHomePath = emHomePath;
        String normalHomePath = m_emHomePath;
        //check from here to set values for OCM pseudo targets

        m_ocmTargetName = ocmTargetName;
        // OCM type, snapshot type and metric list are stored as given; the type is also needed by
        // the converged check just below.
        m_ocmTargetType = ocmTargetType;
        m_ocmSnapshotType = ocmSnapshotType;
        m_ocmMetricInfos = metricInfo;

        // Compute OCM target name; consolidation mappings
        //

        try {
            // The per-type rules run when the GC version is pre-11.2 or the type pair is not
            // converged. Because of short-circuit evaluation, ConvergenceUtil is not queried at
            // all for pre-11.2 versions.
            if (GCVersion.pre11_2GC() || !ConvergenceUtil.isConverged(m_harvesterTargetType, m_ocmTargetType, m_connection)) {
                // Server pool: the host comes from the pool property "initial_master_vs_name" and
                // the unique id from "vsp_uuid", both through the same property lookup; host and
                // home are both marked fake.
                if ("oracle_vm_server_pool".equals(m_harvesterTargetType)) {
                    m_emHostName = this.getOVSPHostName("initial_master_vs_name");
                    m_emHomePath = "N/A";
                    normalHomePath = m_emHomePath;
                    fakeOracleHome = true;
                    fakeHost = true;
                    uniqueId = getOVSPHostName("vsp_uuid");
                } else if ("oracle_vm_server".equals(m_harvesterTargetType)) {
                    m_emHostName = this.getVSHostName("hostname");
                    m_emHomePath = "N/A";
                    normalHomePath = m_emHomePath;
                    fakeOracleHome = true;
                    fakeHost = true;
                    uniqueId = this.generateMD5Hash(getOVSUniqueIDString());
                } else if ("oracle_vm_server_host".equals(m_harvesterTargetType)) {
                    m_emHostName = this.getVSHostName("hostname");
                    m_emHomePath = "N/A";
                    normalHomePath = m_emHomePath;
                    m_emTargetTimezone = "GMT";
                } else if ("oracle_vm_guest".equals(m_harvesterTargetType)) {
                    m_emHostName = this.getGuestVMHostName("initial_master_vs_name");
                    fakeHost = true;
                    uniqueId = m_emHomePath.split("_")[0];
                    normalHomePath = "N/A";
                    fakeOracleHome = true;
                    originalHomePath = null;
                } else if ("oracle_cell".equals(m_harvesterTargetType) || "oracle_exadata".equals(m_harvesterTargetType)) {
                    // Host name is the cell name plus the domain of the given host name
                    m_emHomePath = "/opt/oracle/cell";
                    normalHomePath = "/opt/oracle/cell";
                    // Element 0 of the cell configuration is used as the unique id, and element 1
                    // as both the OCM target name and the host-name prefix. This overrides any OCM
                    // name the caller passed in.
                    String[] cellConfig = ExadataUtil.getCellConfig(m_emTargetName, m_harvesterTargetType, m_harvesterSnapshotType, m_connection);
                    uniqueId = cellConfig[0];
                    // The domain is taken from the caller's raw host name, from the first dot
                    // onward. For example, "db1.example.com" with cell name "cel01" gives
                    // "cel01.example.com"; a host with no dot gives just "cel01". Cell targets
                    // also force every Target to be a proxy.
                    int firstDot = targetHostName.indexOf(".");
                    String emHostNameDomain = (firstDot == -1) ? "" : targetHostName.substring(firstDot, targetHostName.length());
                    m_emHostName = cellConfig[1] + emHostNameDomain;
                    m_ocmTargetName = cellConfig[1];
                    isProxy = true;
                } else if ("oracle_exadata_grid".equals(m_harvesterTargetType)) {
                    // Name and unique id are set only when a machine id is found (id "X1" gives
                    // "Exadata Grid X1" and "exadata_grid_X1"). Otherwise the default rule below
                    // falls back to the EM target name.
                    String dbmachine = ExadataGridUtil.getDBMachineId(m_connection, m_emTargetName);
                    m_emHomePath = "N/A"; // not applicable for ExadataGrid
                    normalHomePath = "N/A"; // not applicable for ExadataGrid
                    m_emHostName = targetHostName;
                    if (dbmachine != null) {
                        m_ocmTargetName = "Exadata Grid " + dbmachine;
                        uniqueId = "exadata_grid_" + dbmachine;
                    }
                } else if ("rac_database".equals(m_harvesterTargetType)) {
                    // Only for the "oracle_exadata_dbsys" OCM type: the RAC target name plus
                    // "_grid" serves as both name and unique id, e.g. "orcl" becomes "orcl_grid".
                    // Other OCM types are handled by the name rule below.
                    if("oracle_exadata_dbsys".equals(m_ocmTargetType)){
                        m_ocmTargetName = RacDatabaseUtil.getRacTargetName(m_emTargetName, m_connection);
                        m_emHomePath = "N/A";
                        normalHomePath = "N/A";
                        m_emHostName = targetHostName;
                        m_ocmTargetName = m_ocmTargetName+"_grid";
                        uniqueId = m_ocmTargetName;
                    }
                } else if ("oracle_dbmachine".equals(m_harvesterTargetType)) {
                    // The machine name feeds both sub-cases. For "oracle_exadata_clustergrp" it is
                    // prefixed, and left unset when null. For any other OCM type it is used as is
                    // for both name and unique id; a null there falls back to the EM target name
                    // with no unique id.
                    String ocmDbmachineTargetName = DbmachineUtil.getDbmachineTargetName(m_connection, m_emTargetName);

                    if("oracle_exadata_clustergrp".equals(m_ocmTargetType)){


                    m_emHomePath = "N/A";
                    normalHomePath = "N/A";
                    m_emHostName = targetHostName;
                    if (ocmDbmachineTargetName != null) {
                        m_ocmTargetName = "Exadata DatabaseSystem " + ocmDbmachineTargetName;
                        uniqueId = "exadata_databasesystem_" + ocmDbmachineTargetName;
                    }
                    }else{
                        m_emHomePath = "N/A";
                        normalHomePath = "N/A";
                        m_emHostName = targetHostName;
                        m_ocmTargetName=ocmDbmachineTargetName;
                        uniqueId=m_ocmTargetName;
                    }
                }
                // use the Weblogic Admin server host name
                else if ("weblogic_j2eeserver".equals(m_harvesterTargetType) || "weblogic_domain".equals(m_harvesterTargetType)
                        || "weblogic_cluster".equals(m_harvesterTargetType) || "j2ee_application".equals(m_harvesterTargetType)
                        || "oracle_ias_farm".equals(m_harvesterTargetType)) {

                    // All five listed types take the admin server's host, given the current host
                    // as an argument, and are marked as having a fake host.
                    m_emHostName = WLUtil.getAdminserverHost(m_emTargetName, m_harvesterTargetType, m_connection, m_emHostName);
                    fakeHost = true;
                }

                // use the Weblogic Admin server home path
                if ("weblogic_j2eeserver".equals(m_harvesterTargetType)) {
                    // A separate if, not part of the chain above, so j2eeserver targets get both
                    // the admin server host and the admin server home.
                    m_emHomePath = WLUtil.getAdminserverOH(m_emTargetName, m_harvesterTargetType, m_connection, m_emHomePath);
                    normalHomePath = m_emHomePath;
                    fakeOracleHome = true;
                }

                // A repository target collected as "oracle_emsystem" takes its home from
                // EMSystemUtil and is marked with both fake host and fake home.
                if (m_harvesterTargetType.equals("oracle_emrep") && m_ocmTargetType.equals("oracle_emsystem")) {
                    m_emHomePath = EMSystemUtil.oracleHome(m_connection);
                    normalHomePath = m_emHomePath = EMSystemUtil.oracleHome(m_connection);
                    fakeHost = true;
                    fakeOracleHome = true;
                }

                // Default naming runs only when no branch above set a name and the caller passed
                // none.
                if (null == m_ocmTargetName) {

                    // Get OCM target name
                    //
                    if ("oracle_home".equals(m_harvesterTargetType)) {
                        // The oracle_home name is the container recorded at m_emHomePath in the
                        // current host_configuration snapshot of the host whose name is
                        // m_emTargetName.
                        m_ocmTargetName = getHomeName();
                    }
                    else if ("oracle_database".equals(m_harvesterTargetType)) {
                        m_ocmTargetName = RacDatabaseUtil.getDBTargetName(m_emTargetName, m_connection);
                    }
                    else if ("rac_database".equals(m_harvesterTargetType)) {
                        // The dbsys combination was already named above; this covers all other RAC
                        // OCM types.
                        if (!"oracle_exadata_dbsys".equals(m_ocmTargetType)) {
                            m_ocmTargetName = RacDatabaseUtil.getRacTargetName(m_emTargetName, m_connection);
                        }
                    }
                    else if ("oracle_ias".equals(m_harvesterTargetType)) {
                        m_ocmTargetName = getIasName();
                    }
                    else if ("host".equals(m_harvesterTargetType)) {
                        // Uses the lower-cased host name, not the EM target name.
                        m_ocmTargetName = m_emHostName;
                    }
                    else if ("weblogic_j2eeserver".equals(m_harvesterTargetType) || "weblogic_domain".equals(m_harvesterTargetType)
                            || "weblogic_cluster".equals(m_harvesterTargetType) || "j2ee_application".equals(m_harvesterTargetType)) {
                        m_ocmTargetName = WLUtil.getWLServerTargetName(m_emTargetName, m_harvesterTargetType, m_connection);
                    } else if("oracle_ias_farm".equals(m_harvesterTargetType)){
                        m_ocmTargetName = WLUtil.getFarmTargetName(m_emTargetName,m_connection);
                    }
                    else if ("oracle_eps_server".equals(m_harvesterTargetType) || 
                             "oracle_federation".equals(m_harvesterTargetType) ||
			     ("oracle_ldap".equals(m_harvesterTargetType) && 
			      "oracle_ldap_11g_config".equals(m_harvesterSnapshotType)) ||
                             "oracle_ovd".equals(m_harvesterTargetType)) {
                         // LDAP targets use the IDM name only with the "oracle_ldap_11g_config"
                         // snapshot; other LDAP snapshots fall through to the EM target name.
                         m_ocmTargetName = IDMUtil.getIDMTargetName(m_emTargetName,
								    m_harvesterTargetType,
								    m_connection);
                        if (s_log.isDebugEnabled()) {
                            s_log.debug("IDM Target Name: " + m_ocmTargetName);
                        }
                    }
                    else if (m_harvesterTargetType.equals("oracle_emrep") && m_ocmTargetType.equals("oracle_emsystem")) {
                        m_ocmTargetName = EMSystemUtil.targetName(m_connection);
                    }
                    else {
                        // Every other type uses the EM target name unchanged as the OCM name.
                        m_ocmTargetName = m_emTargetName;
                    }
                }

                // Properties are fetched only for a resolved name; a null name leaves them null,
                // and the check below then throws.
                if (m_ocmTargetName != null) {
                    addtionalProperties = HarvesterTargetProperies.getTargetProperties(m_ocmTargetName, m_harvesterTargetType, normalHomePath, m_emHostName,
                            uniqueId, m_connection);
                }
            } else {
                // Converged types take name, unique id, fake flags, proxy flag, home, host and
                // properties from ConvergedTargetTypeInfo. "host" still uses the lower-cased host
                // name, and home and host are replaced only when the matching fake flag is set.
                ConvergedTargetTypeInfo convergedTargetTypeInfo =
                    ConvergedTargetTypeManager.getConvergedTargetTypeInfo(m_harvesterTargetType);
                m_ocmTargetName = convergedTargetTypeInfo.getTargetName(m_emTargetName, targetVersion, m_connection);
                if ("host".equals(m_harvesterTargetType)) {
                    m_ocmTargetName = m_emHostName;
                }
                uniqueId = convergedTargetTypeInfo.getUniqueId(m_emTargetName, m_connection);
                fakeOracleHome = convergedTargetTypeInfo.hasFakeOracleHome(m_connection);
                fakeHost = convergedTargetTypeInfo.hasFakeHost(m_connection);
                isProxy = convergedTargetTypeInfo.isProxyForced();
                if (fakeOracleHome) {
                    normalHomePath = m_emHomePath = convergedTargetTypeInfo.getOracleHome(m_emTargetName, m_emHomePath, m_connection);
                }
                if (fakeHost) {
                    m_emHostName = convergedTargetTypeInfo.getHostName(m_emTargetName, m_emHostName, m_connection);
                }
                addtionalProperties = convergedTargetTypeInfo.getTargetProperties(m_emTargetName, normalHomePath, m_emHostName, uniqueId,
                        m_connection);
                // Converged targets always build their GC context with the global flag on,
                // whatever the environment says.
                globalGCForced = true;
            }
            // An empty name is rejected like a null one. The call that follows passes the caller's
            // raw host as emHostName, the normalized host as targetHostName, and the given
            // gcHomePath, or the normalized home when that is null.
            if (null == m_ocmTargetName || "".equals(m_ocmTargetName)) {
                throw new HarvesterException(OCM_TARGET_NAME_IS_NULL +
                                             " for EM target / harvester target type / harvester snapshot type = " +
                                             m_emTargetName + " / " + m_harvesterTargetType + " / " + m_harvesterSnapshotType);
            }
            // create a new Target object for the EM target

            m_ocmTargets =
                getOCMTargetInstance(conn, m_emTargetName, m_harvesterTargetType, targetHostName, originalHomePath, m_ocmTargetName, m_ocmTargetType,
                                     m_emDisplayTargetName, m_emHostName, gcHomePath != null ? gcHomePath : normalHomePath, fakeHost, fakeOracleHome,
                                     m_emTargetTimezone, TargetMetadataUtil.getTargetMetadata(m_ocmTargetType).getMetadataVersion(), uniqueId,
                                     addtionalProperties, globalGCForced, isProxy);

        } catch (HarvesterException e) {
            // HarvesterException passes through as is, so its message is not wrapped a second
            // time.
            throw e;
        } catch (Throwable t) {
            // Anything else, including SAXException from metadata loading and runtime errors from
            // the lookups, is logged with its stack trace and wrapped.
            String logMessage = "Failed creating Target object for " + m_emTargetName + " :" + t.getMessage();
            s_log.error("GC OCM Harvester: " + logMessage, t);
            throw new HarvesterException(logMessage, t);
        }

        // A Target with a null timezone is treated as using an unsupported zone; one such Target
        // is enough to trigger the retry.
        boolean recreateTarget = false;
        for (int index = 0; index < m_ocmTargets.size(); index++) {
            if (((Target)m_ocmTargets.get(index)).getTimeZone() == null) {
                recreateTarget = true;
                break;
            }
        }
        if (recreateTarget) {
            String emTargetTimezone = getTargetTimezone();
            // When the zone is already "GMT" there is nothing to fall back to, so the constructor
            // logs an error and throws. The retry passes "GMT", so it can fail but never starts
            // another retry.
            boolean tryGMT = !"GMT".equals(getTargetTimezone());
            String logMessage = "Timezone " + emTargetTimezone +
                " not supported when creating Target object for " + getTargetName() +
                (tryGMT ? "; trying to use GMT..." : "");
            if (tryGMT) {
                s_log.warn("GC OCM Harvester: " + logMessage);
                if (s_log.isDebugEnabled()) {
                    logMessage = "Retrying Target object creation using GMT timezone for " + targetName;
                    s_log.debug("GC OCM Harvester: " + logMessage);
                }
                // The retry builds a whole new instance with the same arguments, "GMT" and the
                // name already resolved, so the name lookups are skipped. Only its targets are
                // adopted; this instance keeps its original timezone, and the nested instance's GC
                // context is the one registered last.
                m_ocmTargets = new GcCollectionInfo(
                                    conn,
                                    targetName,
                                    displayTargetName,
                                    targetVersion,
                                    targetType,
                                    snapshotType,
                                    "GMT",
                                    targetHostName,
                                    emHomePath,
                                    gcHomePath,
                                    ocmTargetType,
                                    ocmSnapshotType,
                                    metricInfo, m_ocmTargetName).getOcmTargets();
            } else {
                s_log.error("GC OCM Harvester: " + logMessage);
                throw new HarvesterException(logMessage);
            }
        }
    }

    Connection getConnection() {
        return m_connection;
    }

    public String getTargetName() {
        return m_emTargetName;
    }

    public String getDisplayTargetName() {
        return m_emDisplayTargetName;
    }

    public String getTargetType() {
        return m_harvesterTargetType;
    }

    public String getSnapshotType() {
        return m_harvesterSnapshotType;
    }

    public String getTargetTimezone() {
        return m_emTargetTimezone;
    }

    public String getHostName() {
        return m_emHostName;
    }

    /**
     * Returns the adjusted path, e.g. "N/A" for hosts, not necessarily the caller's emHomePath.
     */
    public String getHomePath() {
        return m_emHomePath;
    }

    public String getOcmTargetName() {
        return m_ocmTargetName;
    }

    public String getOcmTargetType() {
        return m_ocmTargetType;
    }

    public String getOcmSnapshotType() {
        return m_ocmSnapshotType;
    }

    /**
     * May be a new list built by changeMetricListForFullCollection rather than the list passed to
     * the constructor.
     */
    public ArrayList getOcmMetricInfos() {
        return m_ocmMetricInfos;
    }

    public List getOcmTargets() {
        return m_ocmTargets;
    }

    void setLastOhMetricIsEmpty(boolean b) {
        m_lastOhMetricIsEmpty = b;
    }

    boolean getLastOhMetricIsEmpty() {
        return m_lastOhMetricIsEmpty;
    }

    /**
     * Builds the Target list and registers the GC context list globally. Throws
     * IgnoreTargetException when the normalized host or the home path is null or empty, and
     * HarvesterException when the context list is empty or a unique id is given on a pre-11.1 GC.
     */
    private List getOCMTargetInstance(
        java.sql.Connection conn,
        String emTargetName,
        String emTargetType,
        String emHostName,
        String emHomePath,
        String ocmTargetName,
        String ocmTargetType,
        String emDisplayTargetName,
        String targetHostName,
        String gcHomePath,
        boolean fakeHostname,
        boolean fakeOracleHome,
        String emTargetTimezone,
        String ocmTargetMetadataVersion,
        String uniqueId,
        Map addtionalProperties,
        boolean globalGCForced,
        boolean isProxy
        )
        throws HarvesterException, SAXException
    {
        List retVal = new ArrayList();
        // The check uses the normalized host and the chosen GC home path, not the caller's raw
        // values.
        if ((targetHostName == null) || (gcHomePath == null) || targetHostName.equals("") || gcHomePath.equals("")) {
            String logMessage = "Skiping target [targetName: " + emTargetName + ", targetType: " + emTargetType + "]" +
            " as oracle home or hostname is null [oh: " + gcHomePath + ", host: " + targetHostName + "]";
            s_log.warn("GC OCM Harvester: " + logMessage);
            throw new IgnoreTargetException(logMessage);
        }

        // The factory receives both raw and normalized host and home, plus the fake flags, to
        // decide which contexts apply.
        GCContextList gcContext =
            GCContextFactory.getGCContext(
                emTargetName,
                emTargetType,
                emHostName,
                emHomePath,
                ocmTargetType,
                targetHostName,
                gcHomePath,
                fakeOracleHome,
                fakeHostname,
                globalGCForced,
                conn
            );
        List gcContextList = gcContext.gcContextList();
        // A null list is treated like an empty one and is an error, because at least one context
        // is needed for a Target.
        if ((gcContextList == null) || gcContextList.isEmpty()) {
            String logMessage = "GC Context is empty";
            s_log.error("GC OCM Harvester: " + logMessage);
            throw new HarvesterException(logMessage);
        }
        // Registered globally before any Target is created, with the first context as current.
        GCContextManager.setGCContext(gcContext);
        // set current context as the first in a list
        gcContext.setCurrentGCContext((GCContext)gcContextList.get(0));
        // Pre-11.1 GCs get a single proxy Target, no unique id and no additional properties. A
        // non-null unique id fails the whole collection.
        if (GCVersion.pre11_1GC()) {
            // check if UNIQUE_ID is not null
            if (uniqueId != null) {
                String logMessage =
                    "UNIQUE_ID not supported for GC version less then 11.1.0.1.0" +
                    "Failed collection for " + ocmTargetName + " (" + ocmTargetType + ")";
                s_log.error("GC OCM Harvester: " + logMessage);
                throw new HarvesterException(logMessage);
            }
            retVal.add(new Target(ocmTargetName, ocmTargetType, false, emDisplayTargetName, false, targetHostName, gcHomePath,
            null, true, targetHostName, emTargetTimezone, ocmTargetMetadataVersion));
        } else {
            // The current context is switched to each entry before its Target is built, and reset
            // to the first entry after the loop.
            for (int index = 0; index < gcContextList.size(); index++) {
                // set current target in when managing GH list
                GCContext gcContextInstance = (GCContext)gcContextList.get(index);
                gcContext.setCurrentGCContext(gcContextInstance);
                // A Target is a proxy when its context says so or when the constructor forced
                // proxy mode, as for cell targets and converged types.
                boolean isProxyCurrent = gcContextInstance.isProxy();
                if (isProxy) {
                    isProxyCurrent = true;
                }
                Map contextProperties = addtionalProperties;
                // Out-of-place-upgrade contexts use their own properties in place of the shared
                // ones, and the metric list is rebuilt for a full collection each time such a
                // context is met.
                if (gcContextInstance.isOutOfPlaceUpgrade()) {
                    contextProperties = gcContextInstance.outOfPlaceUpgradeProps();
                    changeMetricListForFullCollection(conn);
                }
                retVal.add(new Target(ocmTargetName, ocmTargetType, false, emDisplayTargetName, false, targetHostName, gcHomePath,
                                      null, isProxyCurrent,
                                      targetHostName, emTargetTimezone, ocmTargetMetadataVersion, uniqueId, contextProperties));
            }
            // set current context at the end of process as the first in a list.
            gcContext.setCurrentGCContext((GCContext)gcContextList.get(0));
        }
        return retVal;
    }

    /**
     * Looks up snapshot metadata for this harvester type and snapshot. When there is none, the
     * current list is kept; otherwise the list is replaced by every OCM metric of every EM metric
     * in the snapshot, in the set's iteration order.
     */
    private void changeMetricListForFullCollection(
        Connection conn) 
    	throws HarvesterException
    {
        // Replace the metric list with every OCM metric of the snapshot for a full collection
       
        HarvesterMetadata harvesterMDInstance =
           HarvesterMetadata.getInstance((OracleConnection)conn);
                HarvesterSnapshotMD harvesterSnapshotMDInstance =
                 harvesterMDInstance.getSnapshotMD(getTargetType(), getSnapshotType());
                if (harvesterSnapshotMDInstance != null) {
                        m_ocmMetricInfos = new ArrayList();
                        Set metricKeysForSnapshotMD = harvesterSnapshotMDInstance.getMetricNames();
                        for (Iterator iterator = metricKeysForSnapshotMD.iterator(); iterator.hasNext(); )
                        {
                                String key = (String)iterator.next();
                                HarvesterEMMetricMD emMetricMD = harvesterSnapshotMDInstance.getEMMetricMD(key);
                                HarvesterOCMMetricMD ocmMetrics[] = emMetricMD.getOCMMetrics();
                                for (int i = 0; i < ocmMetrics.length; i++) {
					m_ocmMetricInfos.add(ocmMetrics[i]);
				}
                        }
                }

    }
    /**
     * Runs one prepared statement and returns the first column of the first result row, or null
     * when the helper returns no result. The binds are the EM target name as host name and
     * m_emHomePath as container location, with the output sized at 64.
     */
    private String getHomeName()
        throws HarvesterException
    {
        String homeName = null;
        String sqlQuery =
            "SELECT c.container_name FROM mgmt_ecm_snapshot s, mgmt_inv_container c WHERE " +
            "s.target_name = :tn AND s.target_type = 'host' AND s.snapshot_type = 'host_configuration' " +
            "AND s.is_current = 'Y' AND c.snapshot_guid = s.snapshot_guid AND c.container_location = :hp";
        ArrayList paramList = new ArrayList(1);
        paramList.add(new Object[] { m_emTargetName, m_emHomePath });
        Object[] outParams = null;
        int[] outParamType = new int[] { Types.CHAR };
        int[] outParamSize = new int[] { 64 };
        ArrayList queryResult;
        try {
            OracleConnection oConn = (OracleConnection)m_connection;
            queryResult =
                TrackUtilities.executePreparedStatement(oConn, sqlQuery, new int[] {Types.CHAR,
                                                                                    Types.CHAR},
                                                        paramList, outParamType, outParamSize, false);
        } catch (Throwable t) {
            String logMessage = "Getting home name failed: " + t.getMessage();
            s_log.error("GC OCM Harvester: " + logMessage);
            throw new HarvesterException(logMessage, t);
        }
        if (null != queryResult) {
            outParams = (Object[])queryResult.get(0);
            homeName = (String)outParams[0];
        }
        return homeName;
    }

    private String getIasName()
        throws HarvesterException
    {
        String iasName = null;

        String version = null;
        String sqlQuery =
                   "SELECT p.property_value FROM mgmt_target_properties p, mgmt_targets t WHERE t.target_name = :tn AND " +
                   "t.target_type = 'oracle_ias' AND t.target_guid = p.target_guid AND " +
                   "p.property_name = 'Version' AND p.property_type = 'INSTANCE'";
        ArrayList paramList = new ArrayList(1);
        paramList.add(new Object[] { m_emTargetName });
        Object[] outParams = null;
        int[] outParamType = new int[] { Types.CHAR };
        int[] outParamSize = new int[] { 1024 };
        ArrayList queryResult;
        try {
            OracleConnection oConn = (OracleConnection)m_connection;
            queryResult =
                TrackUtilities.executePreparedStatement(oConn, sqlQuery, new int[] {Types.CHAR},
                                                        paramList, outParamType, outParamSize, false);
        } catch (Throwable t) {
            String logMessage = "Getting ias name failed: " + t.getMessage();
            s_log.error("GC OCM Harvester: " + logMessage);
            throw new HarvesterException(logMessage, t);
        }
        if (null != queryResult) {
            outParams = (Object[])queryResult.get(0);
            version = (String)outParams[0];
        }

        // The null and empty checks come first so that startsWith is never called on null.
        if (null != version && !"".equals(version) && version.startsWith("1.0.2.")) {
            iasName = "iASR1_" + m_emHomePath;
        } else {
            iasName = m_emTargetName;
        }

        return iasName;
    }

        /**
         * Returns one instance property of the server pool named by m_emTargetName; labelName
         * picks the property, so the same query serves both host name and uuid.
         */
        private String getOVSPHostName(String labelName)
        throws HarvesterException
    {
        String ovspHostName = null;
        String sqlQuery =
                   "SELECT p.property_value FROM mgmt_target_properties p, mgmt_targets t WHERE t.target_name = :tn AND " +
                   "t.target_type = 'oracle_vm_server_pool' AND t.target_guid = p.target_guid AND p.property_name = :pn AND " +
                   "p.property_type = 'INSTANCE'";
        ArrayList paramList = new ArrayList(1);
        paramList.add(new Object[] { m_emTargetName, labelName});
        Object[] outParams = null;
        int[] outParamType = new int[] { Types.CHAR };
        int[] outParamSize = new int[] { 1024 };
        ArrayList queryResult;
        try {
            OracleConnection oConn = (OracleConnection)m_connection;
            queryResult =
                TrackUtilities.executePreparedStatement(oConn, sqlQuery, new int[] {Types.CHAR,
                                                                                    Types.CHAR},
                                                        paramList, outParamType, outParamSize, false);
        } catch (Throwable t) {
            String logMessage = "Getting host name failed for Oracle Virtual Server Pool: " + t.getMessage();
            s_log.error("GC OCM Harvester: " + logMessage);
            throw new HarvesterException(logMessage, t);
        }
        if (null != queryResult) {
            outParams = (Object[])queryResult.get(0);
            ovspHostName = (String)outParams[0];
        }

        return ovspHostName;
    }

    /**
     * The pool is found through the VM master table, using the guest's domain name and an id taken
     * from m_emHomePath; labelName then picks one instance property of that pool. The three binds
     * follow placeholder order: name, home, label.
     */
    private String getGuestVMHostName(String labelName)
    throws HarvesterException
{
    String ovsHostName = null;
    String sqlQuery =
               "SELECT p.property_value FROM mgmt_target_properties p, mgmt_targets t WHERE t.target_guid = (select SERVER_POOL_GUID from  mgmt_virt_vm_master where VM_DOMAIN_NAME = :tn and VM_OVM_ID = regexp_substr(:vcid , '[^_APPEND_]+') ) AND " +
               "t.target_type = 'oracle_vm_server_pool' AND t.target_guid = p.target_guid AND p.property_name = :pn AND " +
               "p.property_type = 'INSTANCE'";
    ArrayList paramList = new ArrayList(1);
    paramList.add(new Object[] { m_emTargetName, m_emHomePath, labelName});
    Object[] outParams = null;
    int[] outParamType = new int[] { Types.CHAR };
    int[] outParamSize = new int[] { 1024 };
    ArrayList queryResult;
    try {
        OracleConnection oConn = (OracleConnection)m_connection;
        queryResult =
                TrackUtilities.executePreparedStatement(oConn, sqlQuery, new int[] {Types.CHAR,
                                                                                    Types.CHAR, Types.CHAR},
                                                        paramList, outParamType, outParamSize, false);
    } catch (Throwable t) {
        String logMessage = "Getting host name failed for Oracle VM Guest Virtual Machine: " + t.getMessage();
        s_log.error("GC OCM Harvester: " + logMessage);
        throw new HarvesterException(logMessage, t);
    }
    if (null != queryResult) {
        outParams = (Object[])queryResult.get(0);
        ovsHostName = (String)outParams[0];
    }

    return ovsHostName;
}

    /**
     * Same lookup shape as the pool query but for "oracle_vm_server" targets; returns null when
     * the helper gives no result.
     */
    private String getVSHostName(String labelName)
        throws HarvesterException
    {
        String ovspHostName = null;
        String sqlQuery =
                   "SELECT p.property_value FROM mgmt_target_properties p, mgmt_targets t WHERE t.target_name = :tn AND " +
                   "t.target_type = 'oracle_vm_server' AND t.target_guid = p.target_guid AND p.property_name = :pn AND " +
                   "p.property_type = 'INSTANCE'";
        ArrayList paramList = new ArrayList(1);
        paramList.add(new Object[] { m_emTargetName, labelName});
        Object[] outParams = null;
        int[] outParamType = new int[] { Types.CHAR };
        int[] outParamSize = new int[] { 1024 };
        ArrayList queryResult;
        try {
            OracleConnection oConn = (OracleConnection)m_connection;
            queryResult =
                TrackUtilities.executePreparedStatement(oConn, sqlQuery, new int[] {Types.CHAR,
                                                                                    Types.CHAR},
                                                        paramList, outParamType, outParamSize, false);
        } catch (Throwable t) {
            String logMessage = "Getting host name failed for Oracle Virtual Server : " + t.getMessage();
            s_log.error("GC OCM Harvester: " + logMessage);
            throw new HarvesterException(logMessage, t);
        }
        if (null != queryResult) {
            outParams = (Object[])queryResult.get(0);
            ovspHostName = (String)outParams[0];
        }

        return ovspHostName;
    }
 
     /**
      * Digests the string's bytes in the platform default charset, converts them with StringUtil
      * and upper-cases the result. A missing MD5 provider becomes a HarvesterException that
      * carries the input text.
      */
     private String generateMD5Hash(String inputString)
            throws HarvesterException {
        String hashedString = null;
        
        try {
            MessageDigest messageDigest =  MessageDigest.getInstance("MD5");
            byte[] messageDigestBytes = messageDigest.digest(inputString.getBytes());
            hashedString = StringUtil.byteArrayToAsciiString(messageDigestBytes);
            hashedString = hashedString.toUpperCase();
        } catch (NoSuchAlgorithmException e){
            throw new HarvesterException("Unable to get MD5 GUID for the string: \n"+inputString+" "+e.getMessage());
        }
        return hashedString;
    }

        /**
         * Builds "name:type:timestamp" from the target's load timestamp, e.g.
         * "vs1:oracle_vm_server:<timestamp>". When no result comes back, string concatenation puts
         * the text "null" in the timestamp position.
         */
        private String getOVSUniqueIDString() throws HarvesterException
    {
        String loadTimeStamp = null;
        String sqlQuery =
                   "SELECT to_timestamp(to_char(load_timestamp,'DD/MM/YYYY HH24:MI:SS'), 'DD/MM/YYYY HH24:MI:SS') as load_timestamp "    +
                   "FROM mgmt_targets WHERE target_name = :tn AND "    +
                   "target_type = 'oracle_vm_server' ";
        ArrayList paramList = new ArrayList(1);
        paramList.add(new Object[] { m_emTargetName});
        Object[] outParams = null;
        int[] outParamType = new int[] { Types.CHAR };
        int[] outParamSize = new int[] { 1024 };
        ArrayList queryResult;
        try {
            OracleConnection oConn = (OracleConnection)m_connection;
            queryResult =
                TrackUtilities.executePreparedStatement(oConn, sqlQuery, new int[] {Types.CHAR,
                                                                                    Types.CHAR},
                                                        paramList, outParamType, outParamSize, false);
        } catch (Throwable t) {
            String logMessage = "Getting uniqueString failed for Oracle Virtual Server : " + t.getMessage();
            s_log.error("GC OCM Harvester: " + logMessage);
            throw new HarvesterException(logMessage, t);
        }
        if (null != queryResult) {
            outParams = (Object[])queryResult.get(0);
            loadTimeStamp = (String)outParams[0];
        }
        // This string is the only input to generateMD5Hash for virtual server unique ids, so any
        // change to its format changes every such id.
        return m_emTargetName+":"+m_harvesterTargetType+":"+loadTimeStamp;
    }



}
