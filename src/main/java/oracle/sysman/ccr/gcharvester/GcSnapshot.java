/*
 * Tracks the current configuration snapshot of one target in the Grid Control repository, so
 * callers can tell whether it changed and whether the target still exists. The constructor and
 * snapshotChanged both go through getCurrentSnapshotGuid. That method picks the snapshot view and
 * bind values from the target type and version, records the snapshot start time, and for a
 * pre-11.2 guest VM with no snapshot sets the halted flag. That flag, and a fixed set of target
 * types, override a not-found result in the constructor, snapshotChanged and targetExists. The
 * cached GUID is what snapshotChanged compares against and what the home check binds.
 */
package oracle.sysman.ccr.gcharvester;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.sql.RAW;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.eml.ecm.track.TrackUtilities;

import org.apache.log4j.Category;

/**
  Represents an ECM (pre-11.2) or general (GC 11.2+) snapshot.
*/

class GcSnapshot
{
  private Connection	m_connection = null;
  private String	m_targetName = null;
  private String	m_targetType = null;
  private String	m_snapshotType = null;
  private String	m_homePath = null;
  /**
   * GUID from the last successful lookup. It can stay null while m_targetExists is forced true for
   * the exempted types.
   */
  private RAW		m_snapshotGuid = null;
  /**
   * Start time of the most recently found snapshot, converted to the target time zone, or to GMT
   * on retry. It is replaced on every lookup that finds a row, even when the GUID is unchanged.
   */
  private Timestamp	m_startTimestamp = null;
  private boolean	m_targetExists = true;
  private String	m_emTargetTimezone = null;
  /**
   * Assigned only when a pre-11.2 guest VM lookup finds no snapshot, so it keeps its value through
   * later lookups that do find one.
   */
  private boolean       haltedGVM = false;

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance, created on first
   * use.
   */
  private static ThreadLocal s_formatter = new ThreadLocal() {
    protected synchronized Object initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
  };

  private static final Category	s_log = Category.getInstance(
    GcSnapshot.class.getName());

  GcSnapshot(GcCollectionInfo inf)
    throws HarvesterException
  {
    m_connection = inf.getConnection();
    m_targetName = inf.getTargetName();
    m_targetType = inf.getTargetType();
    m_snapshotType = inf.getSnapshotType();
    m_homePath = inf.getHomePath();
    m_emTargetTimezone = inf.getTargetTimezone();
    m_snapshotGuid = getCurrentSnapshotGuid();
    if (null == m_snapshotGuid)
    {
      m_targetExists = false;
      if(haltedGVM)
         m_targetExists = true;
    }

    // && binds tighter than ||, so only the server pool case depends on the version. The weblogic
    // domain and cluster, ias farm and j2ee application types count as existing whatever the
    // lookup found.
    if ("oracle_vm_server_pool".equals(m_targetType) &&
      GCVersion.pre11_2GC() ||
      "weblogic_domain".equals(m_targetType) ||
      "weblogic_cluster".equals(m_targetType) ||
      "oracle_ias_farm".equals(m_targetType) ||
      "j2ee_application".equals(m_targetType))
      m_targetExists = true;
  }

  /**
   * Returns true, and caches the new GUID, when the current snapshot differs from the cached one.
   * It also returns true, marking the target gone, when no current snapshot exists and the type is
   * not exempted below.
   */
  boolean snapshotChanged()
    throws HarvesterException
  {
    boolean retval;
    RAW snapshotGuid = getCurrentSnapshotGuid();
    if (null == snapshotGuid)
    {
      /*
	Target has been deleted and is therefore of no interest. Note that
	with pre-11.2 Grid Control, it could also be the case that the
	containing target of the home has been removed (the call to
	getCurrentSnapshotGuid() will query mgmt_ecm_snapshot for
	m_targetType which, when m_targetType is an ORACLE_HOME, is 'host').
      */

      retval = true;
      m_targetExists = false;
      if ("weblogic_domain".equals(m_targetType) ||
        "weblogic_cluster".equals(m_targetType) ||
        "oracle_ias_farm".equals(m_targetType) || 
        "j2ee_application".equals(m_targetType))
      {
        retval = false;
        m_targetExists = true;
      }

      // If target_type is 'oracle_vm_server_pool' and GC version is pre 11.2 then return false
      if ("oracle_vm_server_pool".equals(m_targetType) && GCVersion.pre11_2GC())
      {
	retval = false;
	m_targetExists = true;
      }
      // A halted GVM has no current snapshot; it is not regarded as changed.
      if(haltedGVM)
      {
          retval = false;
          m_targetExists = true;
      }
    }
    else
    {
      retval = !snapshotGuid.equals(m_snapshotGuid);
      if (retval)
      {
        /*
          Cache the new snapshot GUID.
        */

        m_snapshotGuid = snapshotGuid;
      }
    }
    return retval;
  }

  /**
   * Starts from the existence flag. With checkHome, it also requires a current snapshot that has
   * an inventory container at the home path. A failed query is rethrown as HarvesterException. A
   * pre-11.2 server pool or a halted guest VM reports true regardless.
   */
  boolean targetExists(boolean checkHome)
    throws HarvesterException
  {
    boolean retval = m_targetExists;
    if (retval && checkHome)
    {
      String	query = "SELECT 1 FROM mgmt_ecm_snapshot s, mgmt_inv_container c WHERE s.snapshot_guid = :sg AND s.is_current = 'Y' AND c.snapshot_guid = s.snapshot_guid AND c.container_location = :hp";
      ArrayList binds = new ArrayList(1);
      Object[] set = { m_snapshotGuid, m_homePath };
      binds.add(set);
      ArrayList rowsReturned = null;
      int binddtyp[] = new int[2];
      binddtyp[0] = 5;
      binddtyp[1] = 1;
      int outdtyp[] = new int[1];
      outdtyp[0] = 2;
      int outsz[] = new int[1];
      try
      {
        rowsReturned = TrackUtilities.executePreparedStatement(
          (OracleConnection)m_connection, query, binddtyp, binds, outdtyp,
          outsz, false);
        if (null == rowsReturned)
          retval = false;
      }
      catch (Exception ex)
      {
        // Handle exceptions
        String ms = "Home existence check failed for target / type / path = " +
          m_targetName + " / " + m_targetType + " / " + m_homePath + " : " +
          ex.getMessage();
        s_log.error(HarvesterException.HARVESTER_LOGGING_PREFIX + ms);
        throw new HarvesterException(ms, ex);
      }
    }

    // If target_type is 'oracle_vm_server_pool' and GC version is pre 11.2 then return true
    if ("oracle_vm_server_pool".equals(m_targetType) && GCVersion.pre11_2GC())
      retval = true;

     // GVM that has been halted.
    if (haltedGVM)
      retval = true;

    return retval;
  }

  Timestamp getStartTimestamp()
  {
    return m_startTimestamp;
  }

  /**
   * Returns the GUID of the target's current snapshot, or null when none is found. On a hit it
   * also sets m_startTimestamp, and on a pre-11.2 guest VM miss it sets haltedGVM.
   */
  private RAW getCurrentSnapshotGuid()
    throws HarvesterException
  {
    RAW		retval = null;
    String	smv = null;	// snapshot management view
    // mgmt_ecm_snapshot is used only for host and oracle_home targets on pre-11.2. Every other
    // case uses mgmt_ecm_gen_snapshot.
    if (!"host".equals(m_targetType) && !"oracle_home".equals(m_targetType) ||
      !GCVersion.pre11_2GC())
      smv = "mgmt_ecm_gen_snapshot";
    else
      smv = "mgmt_ecm_snapshot";

    // The time zone name goes between query1st and query2nd.
    String	query1st =
      "SELECT snapshot_guid, (TO_CHAR(   NVL(FROM_TZ(CAST(s.start_timestamp AS TIMESTAMP), dbtimezone)        AT TIME ZONE '";
    // The time zone name is spliced into the SQL text rather than bound. NVL falls back to the raw
    // start_timestamp when the conversion yields null, and TO_CHAR uses the same pattern that
    // s_formatter parses.
    String	query2nd =
      "',         s.start_timestamp),    'YYYY-MM-DD HH24:MI:SS'))    FROM " +
      smv + " s" +
      "  WHERE s.is_current = 'Y'" +
      "  AND s.target_type    = :tt " +
      "  AND s.snapshot_type  = :st";
    String	query3rd;

    // For a pre-11.2 guest, the value bound to :tn is matched as a VM_UUID, and the snapshot is
    // looked up under the server name found for it.
    if ("oracle_vm_guest".equals(m_targetType) && GCVersion.pre11_2GC())
      query3rd = "  AND s.target_name    = ( select P_VS_TARGET_NAME from mgmt_ovm_gvm_summary where VM_UUID = :tn )";
    else
      query3rd = "  AND s.target_name    = :tn";

    ArrayList binds = new ArrayList(1);
    String		targetType = null;
    String		snapshotType = null;
    String		targetName = null;
    /*
      For pre-11.2 Grid Control, the snapshot of an 'oracle_home' is looked
      up under the 'host' target type and 'host_configuration' snapshot type.
    */
    targetType = m_targetType;
    snapshotType = m_snapshotType;
    targetName = m_targetName;
    if ("oracle_home".equals(m_targetType) && GCVersion.pre11_2GC())
    {
      targetType = "host";
      snapshotType = "host_configuration";
    }

    /*
      For pre 11.2, the corresponding target for oracle_vm_guest is oracle_vm_server,
      whose name is the third '_'-separated part of the home path.
    */

    if ("oracle_vm_guest".equals(m_targetType) && GCVersion.pre11_2GC())
    {
      targetType = "oracle_vm_server";
      // Example: home path 'a_b_c_d' splits into four parts and binds 'c'. A path with fewer than
      // three parts throws ArrayIndexOutOfBoundsException outside any try block here.
      String [] ln = m_homePath.split("_");
      targetName  = ln[2];
    }

    // 'oracle_vm_server_host' snapshots are stored under 'oracle_vm_server'
    if ("oracle_vm_server_host".equals(m_targetType))
      targetType = "oracle_vm_server";

    // Bound in order to :tt, :st and :tn.
    Object[] set = { targetType, snapshotType, targetName };
    binds.add(set);
    ArrayList rowsReturned = null;
    int binddtyp[] = new int[3];
    binddtyp[0] = 1;
    binddtyp[1] = 1;
    binddtyp[2] = 1;
    int outdtyp[] = new int[2];
    outdtyp[0] = 5;
    outdtyp[1] = 1;
    int outsz[] = new int[2];
    outsz[0] = 16;

    try
    {
      // A failure of the first attempt is logged at debug level, and the query is retried with GMT
      // in place of the target time zone. Only a failure of the retry is raised as
      // HarvesterException.
      rowsReturned = TrackUtilities.executePreparedStatement(
        (OracleConnection)m_connection, query1st + m_emTargetTimezone +
        query2nd + query3rd, binddtyp, binds, outdtyp, outsz, false);
    }
    catch (Exception e)
    {
      if (s_log.isDebugEnabled())
      {
        String ems = "First get of current snapshot guid failed for target / type = "
          + m_targetName + " / " + m_targetType + " : " + e.getMessage();
        s_log.debug(
          HarvesterException.HARVESTER_LOGGING_PREFIX + ems);
      }

      try
      {
        rowsReturned = TrackUtilities.executePreparedStatement(
          (OracleConnection)m_connection, query1st + "GMT" + query2nd +
          query3rd, binddtyp, binds, outdtyp, outsz, false);
      }
      catch (Exception ex)
      {
        // Handle exceptions
        String ms = "Getting  current snapshot failed for target / type = " +
          m_targetName + " / " + m_targetType + " : " + ex.getMessage();
        s_log.error(HarvesterException.HARVESTER_LOGGING_PREFIX + ms);
        throw new HarvesterException(ms, ex);
      }
    }
    if (null != rowsReturned)
    {
      try
      {
        // Only the first returned row is used. Its second column, the formatted start time, is
        // parsed back with this thread's formatter, and an unparsable value raises
        // HarvesterException.
        Object[] row = (Object[])rowsReturned.get(0);
        retval = (RAW)row[0];
        m_startTimestamp = new Timestamp(
          ((SimpleDateFormat)s_formatter.get()).parse((String)row[1]).getTime());
      }
      catch (Exception ex)
      {
        // Handle exceptions
        String ms = "Getting snapshot start_timestamp failed for target / type = " +
            m_targetName + " / " + m_targetType + " : " + ex.getMessage();
        s_log.error(HarvesterException.HARVESTER_LOGGING_PREFIX + ms);
        throw new HarvesterException(ms, ex);
      }
    }
    else if ("oracle_vm_guest".equals(m_targetType) && GCVersion.pre11_2GC())
    {
      // Check if this is a halted GVM
      String sql =
"SELECT\tvm.server_pool_guid\n" +
" FROM mgmt_virt_vm_master vm, mgmt_virt_vm_perf perf, mgmt_virt_vm_op_status opstat\n" +
" WHERE vm.vm_uuid = perf.vm_uuid (+) \n" +
" AND vm.vm_uuid = opstat.vm_uuid (+) \n" +
" AND perf.virtual_server_guid is null \n" +
" AND vm.vm_uuid = substr(:vcid,  instr(:vcid, '_',1,2)+1) \n" +
" AND nvl(opstat.op_status_name,perf.vm_power_state) != 'OPERATION_ERROR'\n";
      ArrayList binds2 = new ArrayList(1);
      Object[] set2 = { m_homePath, m_homePath };
      binds2.add(set2);

      ArrayList rowsReturned2 = null;
      int binddtyp2[] = new int[2];
      binddtyp2[0] = 1;
      binddtyp2[1] = 1;
      int outdtyp2[] = new int[1];
      outdtyp2[0] = 5;
      int outsz2[] = new int[2];
      try
      {
        rowsReturned2 = TrackUtilities.executePreparedStatement(
          (OracleConnection) m_connection, sql, binddtyp2, binds2, 
	  outdtyp2, outsz2, false);
      }
      catch (Exception ex)
      {
        if (s_log.isDebugEnabled())
        {
          String ems = "Getting Server Pool target guid failed for halted Guest VM target / type = "
            + m_targetName + " / " + m_targetType + " : " + ex.getMessage();
          s_log.debug(
            HarvesterException.HARVESTER_LOGGING_PREFIX + ems);
        }
      }

      // A failed halted check is logged at debug level and leaves haltedGVM false. The method
      // still returns null in this branch.
      haltedGVM = (null != rowsReturned2);
    }

    return retval;
  }
}
