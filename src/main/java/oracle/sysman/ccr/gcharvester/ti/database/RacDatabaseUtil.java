/*
 * Derives repository names for single-instance and RAC database targets from target properties and
 * associations, and builds the association metric used by RAC configuration snapshots. Name
 * lookups go through three private queries, each run by TrackUtilities with one bind row; any
 * failure is logged and rethrown as HarvesterException. A database that is a member of a RAC
 * target is named after that RAC name plus its instance name, and a standalone database uses its
 * upper-cased DBName. The isRacOnly flag, set by pre-11.1 GC or forced by the property-map
 * methods, changes how the RAC name picks its cluster suffix.
 */
package oracle.sysman.ccr.gcharvester.ti.database;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.ccr.util.Utils;
import oracle.sysman.eml.ecm.track.TrackUtilities;

import org.apache.log4j.Category;

public class RacDatabaseUtil
{
  private static final Category sLog = Category.getInstance(RacDatabaseUtil.class.getName());

  public static HarvesterEMMetricMD getAssocMetric()
  {
    // Every row either query yields has four columns: association type, a null, related target
    // type, and related target name.
    HarvesterEMMetricMD emMetric = new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30.0F, new HarvesterOCMMetricMD[] { new HarvesterOCMMetricMD(new QueryInfo() {
      public String getMetricName() {
        return "ECM_ASSOCIATIONS"; } 
      public String getQuery() { String sqlQuery = null;
        if (GCVersion.pre11_2GC())
        {
          // Pre-11.2 text: one 'contains' row per member database that has a current
          // oracle_dbconfig snapshot, named database_name_instance_name. It also yields a
          // 'runs_on' row for the cluster named by ClusterName, formatted as cluster name, colon,
          // host name cut at its first dot, and semicolon. For cluster crs1 on host node1.dom1
          // that gives crs1:node1;.
          sqlQuery = " select 'contains', null, 'oracle_database', " + "             i.database_name || " + "    '_' || i.instance_name " + " FROM " + "        mgmt_target_assocs a, " + "      mgmt_target_assoc_defs d, " + "      mgmt_targets t, " + "       mgmt_db_dbninstanceinfo_ecm i, " + "       mgmt_ecm_gen_snapshot s " + " WHERE t.target_name = :tn " + "   and t.target_type = :tt " + "   and a.source_target_guid = t.target_guid " + "    and d.assoc_def_name = 'contains' " + "    and d.assoc_guid = a.assoc_guid " + "   and s.target_guid = a.assoc_target_guid " + "   and s.target_type = 'oracle_database' " + "    and s.snapshot_type = 'oracle_dbconfig' " + "   and s.is_current = 'Y' " + "   and i.ecm_snapshot_id = s.snapshot_guid " + " UNION ALL " + "   SELECT 'runs_on', null, 'cluster', " + "        c.target_name || ':' || " + "         decode(instr(c.host_name,'.'),0,c.host_name, " + "        substr(c.host_name,0,instr(c.host_name,'.')-1) ) || ';' " + "     FROM mgmt_targets t, " + "       mgmt_target_properties tp, " + "       mgmt_targets c " + "     WHERE t.target_name = :tn " + "      and t.target_type = :tt " + "      and tp.target_guid = t.target_guid " + "      and tp.property_name = 'ClusterName' " + "       and c.target_name = tp.property_value " + "       and c.target_type = 'cluster' "; 
        }
        else {
          // Newer text puts two branches before the same two. The first is a 'depends_on' row with
          // a null name for each stores_on link to an oracle_exadata_dbsys target. The second is a
          // 'member_of' row named exadata_databasesystem_ followed by the DBMachineID property of
          // a deployed_on oracle_dbmachine target.
          sqlQuery = "  " + "SELECT  'depends_on', NULL, 'oracle_exadata_dbsys', null " + "  FROM GC_ASSOC_INSTANCES DBSYS2RAC " + "   JOIN MGMT_TARGETS SRC_TARGETS ON DBSYS2RAC.SOURCE_ME_GUID = SRC_TARGETS.TARGET_GUID " + "   JOIN MGMT_TARGETS DEST_TARGETS ON DBSYS2RAC.DEST_ME_GUID = DEST_TARGETS.TARGET_GUID " + "    WHERE 1=1 " + "     AND SRC_TARGETS.TARGET_NAME = :tn " + "    AND SRC_TARGETS.TARGET_TYPE = :tt " + "    AND DEST_TARGETS.TARGET_TYPE = 'oracle_exadata_dbsys' " + "     AND DBSYS2RAC.ASSOC_TYPE ='stores_on' " + "   UNION ALL " + "   SELECT 'member_of', NULL,  'oracle_exadata_clustergrp', " + "          'exadata_databasesystem_' || PROPS.PROPERTY_VALUE " + "    FROM  GC_ASSOC_INSTANCES  RAC2DB " + "   JOIN MGMT_TARGETS SRC_TARGETS  " + "  ON RAC2DB.SOURCE_ME_GUID = SRC_TARGETS.TARGET_GUID " + "   JOIN MGMT$TARGET_PROPERTIES PROPS ON PROPS.TARGET_GUID = RAC2DB.DEST_ME_GUID " + "   WHERE 1=1 " + "    AND SRC_TARGETS.TARGET_NAME = :tn " + "     AND SRC_TARGETS.TARGET_TYPE = :tt " + "     AND RAC2DB.ASSOC_TYPE = 'deployed_on' " + "     AND PROPS.TARGET_TYPE    ='oracle_dbmachine' " + "     AND PROPS.PROPERTY_NAME  ='DBMachineID' " + "  UNION ALL " + " select 'contains', null, 'oracle_database', " + "            i.database_name || " + "    '_' || i.instance_name " + " FROM " + "        mgmt_target_assocs a, " + "      mgmt_target_assoc_defs d, " + "      mgmt_targets t, " + "       mgmt_db_dbninstanceinfo_ecm i, " + "       mgmt_ecm_gen_snapshot s " + " WHERE t.target_name = :tn " + "   and t.target_type = :tt " + "   and a.source_target_guid = t.target_guid " + "    and d.assoc_def_name = 'contains' " + "    and d.assoc_guid = a.assoc_guid " + "   and s.target_guid = a.assoc_target_guid " + "   and s.target_type = 'oracle_database' " + "    and s.snapshot_type = 'oracle_dbconfig' " + "   and s.is_current = 'Y' " + "   and i.ecm_snapshot_id = s.snapshot_guid " + " UNION ALL " + "   SELECT 'runs_on', null, 'cluster', " + "        c.target_name || ':' || " + "         decode(instr(c.host_name,'.'),0,c.host_name, " + "        substr(c.host_name,0,instr(c.host_name,'.')-1) ) || ';' " + "     FROM mgmt_targets t, " + "       mgmt_target_properties tp, " + "       mgmt_targets c " + "     WHERE t.target_name = :tn " + "      and t.target_type = :tt " + "      and tp.target_guid = t.target_guid " + "      and tp.property_name = 'ClusterName' " + "       and c.target_name = tp.property_value " + "       and c.target_type = 'cluster' "; 
        }

        return sqlQuery; } 
      public int getParameterLayout() {
        // Uses the same version test as getQuery, so the reported layout always matches the query
        // text that was chosen.
        return GCVersion.pre11_2GC() ? 6 : 7; } 
      public int getColumnCount() { return 4; }

    }
    ) });
    return emMetric;
  }

  public static String getDBTargetName(String targetName, Connection conn)
    throws HarvesterException
  {
    boolean isRacOnly = false;
    // Here only pre-11.1 GC turns isRacOnly on; databaseTargetProperties passes true directly on
    // any version.
    if (GCVersion.pre11_1GC()) {
      isRacOnly = true;
    }
    return getDBTargetName(targetName, conn, isRacOnly);
  }

  private static String getDBTargetName(String targetName, Connection conn, boolean isRacOnly)
    throws HarvesterException
  {
    String dbTargetName = null;

    // If a rac_database target lists this database as a member, the name becomes RAC name plus
    // instance name. For example, RAC name orcl.dom1_crs1 and InstanceName orcl1 give
    // orcl.dom1_crs1_orcl1.
    String racTargetName = getRacTargetForDbTarget(targetName, conn);
    String instanceName = "";

    if (racTargetName != null)
    {
      instanceName = getDbName(targetName, "InstanceName", conn);
      String finalRacTargetName = getRacTargetName(racTargetName, conn, isRacOnly);

      // When the RAC name cannot be rebuilt (null or empty), the bare instance name is kept. A
      // null InstanceName makes the whole result null.
      if ((finalRacTargetName != null) && (!finalRacTargetName.equals("")) && (instanceName != null))
      {
        instanceName = finalRacTargetName + "_" + instanceName;
      }

      dbTargetName = instanceName;
    }
    else
    {
      // isRacOnly on a newer GC comes only from databaseTargetProperties. A database outside any
      // RAC then yields null, so no OLD_NAME map is built for it.
      if (isRacOnly)
      {
        if (!GCVersion.pre11_1GC()) {
          return null;
        }

      }

      // Standalone database: DBName upper-cased, so orcl gives ORCL. The result is null when the
      // property is absent.
      dbTargetName = getDbName(targetName, "DBName", conn);
      if (dbTargetName != null) {
        dbTargetName = dbTargetName.toUpperCase();
      }
    }

    return dbTargetName;
  }

  public static String getRacTargetName(String targetName, Connection conn)
    throws HarvesterException
  {
    boolean isRacOnly = false;
    if (GCVersion.pre11_1GC()) {
      isRacOnly = true;
    }
    return getRacTargetName(targetName, conn, isRacOnly);
  }

  private static String getRacTargetName(String targetName, Connection conn, boolean isRacOnly)
    throws HarvesterException
  {
    String racTargetName = null;

    // Null props means the query returned no result list. A missing DBName also gives null,
    // because every form of the name starts with it.
    String[] props = getRacDbPropertyValues(targetName, conn);
    if (null != props)
    {
      String dbName = props[0];

      if (dbName == null) {
        return null;
      }

      // Databases older than 10.0 use upper-case names
      String dbVersion = props[4];
      if ((dbName != null) && (dbVersion != null) && (dbVersion.length() > 0) && (Utils.compareVersions(dbVersion, "10.0.0.0.0", 0) < 0))
      {
        dbName = dbName.toUpperCase();
      }

      if ((null != props[1]) && (!"".equals(props[1])))
      {
        // Domain joined with a dot only when non-empty, so orcl with DBDomain dom1 becomes
        // orcl.dom1.
        dbName = dbName + "." + props[1];
      }

      // Data Guard counts as configured when DataGuardStatus is set, not blank, and not exactly
      // Primary.
      boolean isDgConfig = (null != props[2]) && (!"".equals(props[2])) && (!"".equals(props[2].trim())) && (!"Primary".equals(props[2]));

      // Example: DBName orcl, DBVersion 9.2.0.1.0, DBDomain dom1 and ClusterName crs1 give
      // ORCL.dom1_crs1 here and ORCL.dom1_def_ll_cluster_name as the default form.
      String racTargetWClusterName = dbName + "_" + props[3];
      String racTargetWoClusterName = dbName + "_" + "def_ll_cluster_name";

      // Under isRacOnly, the cluster suffix is used only for a Data Guard configuration, even when
      // ClusterName is known. Otherwise it is used whenever ClusterName is non-empty.
      if (isRacOnly)
      {
        if (isDgConfig)
        {
          racTargetName = racTargetWClusterName;
        }
        else
        {
          racTargetName = racTargetWoClusterName;
        }
      }
      else if ((props[3] != null) && (!props[3].equals("")))
      {
        racTargetName = racTargetWClusterName;
      }
      else
      {
        racTargetName = racTargetWoClusterName;
      }

    }

    return racTargetName;
  }

  public static Map databaseTargetProperties(String targetName, Connection conn) throws HarvesterException
  {
    // Pre-11.1 GC always gets null instead of a map.
    if (GCVersion.pre11_1GC()) {
      return null;
    }
    Map props = null;
    // The map holds one OLD_NAME entry: the name computed with isRacOnly forced on. It is null
    // whenever that name cannot be derived.
    String nameToUse = getDBTargetName(targetName, conn, true);
    if (nameToUse != null)
    {
      props = new HashMap();

      props.put("OLD_NAME", nameToUse);
    }
    return props;
  }

  public static Map racTargetProperties(String targetName, Connection conn) throws HarvesterException
  {
    if (GCVersion.pre11_1GC()) {
      return null;
    }
    Map props = null;
    // Same pattern for RAC targets: a single OLD_NAME entry built with isRacOnly forced on, or
    // null.
    String nameToUse = getRacTargetName(targetName, conn, true);
    if (nameToUse != null)
    {
      props = new HashMap();
      props.put("OLD_NAME", nameToUse);
    }
    return props;
  }

  private static String getDbName(String targetName, String nameType, Connection conn)
    throws HarvesterException
  {
    String dbName = null;
    // The bind row fills :tn with the target name and :pn with nameType, in that order. Callers
    // pass InstanceName or DBName.
    String sql = "SELECT p.property_value FROM mgmt_target_properties p, mgmt_targets t WHERE t.target_name = :tn AND t.target_type = 'oracle_database' AND t.target_guid = p.target_guid AND p.property_name = :pn AND p.property_type = 'INSTANCE'";

    List params = new ArrayList(1);
    params.add(new Object[] { targetName, nameType });

    int[] resultTypes = new int[] { 1 };

    int[] resultSizes = new int[1];
    resultSizes[0] = 1024;

    ArrayList results = null;
    try
    {
      results = TrackUtilities.executePreparedStatement((OracleConnection)conn, sql, new int[] { 1, 1 }, params, resultTypes, resultSizes, false);
    }
    catch (Throwable e)
    {
      String message = "Getting db name failed: " + e.getMessage();
      sLog.error("GC OCM Harvester: " + message);
      throw new HarvesterException(message, e);
    }

    // Only the value from the first returned row is used.
    if (null != results)
    {
      Object[] row = (Object[])results.get(0);

      dbName = (String)row[0];
    }

    return dbName;
  }

  private static String getRacTargetForDbTarget(String targetName, Connection conn) throws HarvesterException
  {
    String racTargetName = null;

    // Looks for a rac_database that has this oracle_database as a membership association in the
    // flattened association table.
    String sql = "select rac.target_name  from mgmt_flat_target_assoc a, mgmt_targets db, mgmt_targets rac where db.target_name = :tn and db.target_type = 'oracle_database' and a.assoc_target_guid  = db.target_guid and a.is_membership      = 1 and a.source_target_guid =  rac.target_guid and rac.target_type = 'rac_database'";

    List params = new ArrayList(1);
    params.add(new Object[] { targetName });

    int[] resultTypes = new int[] { 1 };

    int[] resultSizes = new int[1];
    resultSizes[0] = 1024;

    ArrayList results = null;
    try
    {
      results = TrackUtilities.executePreparedStatement((OracleConnection)conn, sql, new int[] { 1 }, params, resultTypes, resultSizes, false);
    }
    catch (Throwable e)
    {
      String message = "Getting rac name for db failed: " + e.getMessage();
      sLog.error("GC OCM Harvester: " + message);
      throw new HarvesterException(message, e);
    }

    // Only the first RAC target returned is used. A null result list leaves the name null, which
    // sends the caller down the standalone path.
    if (null != results)
    {
      Object[] row = (Object[])results.get(0);

      racTargetName = (String)row[0];
    }

    return racTargetName;
  }

  private static String[] getRacDbPropertyValues(String targetName, Connection conn)
    throws HarvesterException
  {
    String[] props = null;

    List params = new ArrayList(1);
    params.add(new Object[] { targetName });

    int[] resultTypes = new int[] { 1, 1 };

    int[] resultSizes = new int[2];
    resultSizes[0] = 64;
    resultSizes[1] = 1024;

    ArrayList results = null;
    try
    {
      results = TrackUtilities.executePreparedStatement((OracleConnection)conn, "SELECT p.property_name, p.property_value FROM mgmt_target_properties p, mgmt_targets t WHERE t.target_name = :tn AND t.target_type = 'rac_database' AND t.target_guid = p.target_guid AND p.property_name IN ('DBName', 'DBDomain', 'DataGuardStatus', 'ClusterName', 'DBVersion') AND p.property_type = 'INSTANCE'", new int[] { 1 }, params, resultTypes, resultSizes, false);
    }
    catch (Throwable e)
    {
      String message = "Getting rac db properties failed: " + e.getMessage();
      sLog.error("GC OCM Harvester: " + message);
      throw new HarvesterException(message, e);
    }

    if (null != results)
    {
      // A property with no row keeps its slot null. If a property name repeats, the last row read
      // wins.
      int len = results.size();
      // Slots: DBName, DBDomain, DataGuardStatus, ClusterName, DBVersion
      props = new String[5];
      Arrays.fill(props, null);
      for (int i = 0; i < len; i++)
      {
        Object[] row = (Object[])results.get(i);

        String name = (String)row[0];
        String value = (String)row[1];

        if ("DBName".equals(name))
        {
          props[0] = value;
        }
        else if ("DBDomain".equals(name))
        {
          props[1] = value;
        }
        else if ("DataGuardStatus".equals(name))
        {
          props[2] = value;
        }
        else if ("ClusterName".equals(name))
        {
          props[3] = value;
        }
        else if ("DBVersion".equals(name))
        {
          props[4] = value;
        }
      }
    }

    return props;
  }
}
