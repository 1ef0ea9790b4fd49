/*
 * Runs one metric's collection query against the Grid Control repository for one target and copies
 * each returned row into a MetricResult, with every column read as a string. collect chooses the
 * values to bind from the target type, the Grid Control version and the metadata's parameter
 * layout. For a guest VM target asked for its virtual computer metric, it swaps in a fixed query
 * when checkAndgetHaltedVMQuery finds the VM halted. Before the first one-offs collection,
 * fixUpiColumnName rewrites the shared metadata query once, guarded by a static flag that all
 * instances share.
 */
package oracle.sysman.ccr.gcharvester;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.eml.ecm.track.RepositoryOperationException;
import oracle.sysman.eml.ecm.track.TrackUtilities;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

class GcMetric
{
  private HarvesterOCMMetricMD	m_ocmMMd = null;
  private String		m_targetName = null;
  private String		m_harvesterTargetType = null;
  private String		m_harvesterSnapshotType = null;
  private String		m_collectionName = null;
  private String		m_homePath = null;
  /**
   * Shared by all instances: once set, no later collect rewrites the UPI placeholder again, even
   * for a different metadata object.
   */
  private static boolean	s_upi_column_fixed = false;
  private static final Category	s_log =
    Category.getInstance(GcMetric.class.getName());
  /**
   * Number of rows the collection statement fetches per round trip.
   */
  private static final int	ROW_PREFETCH_SIZE = 100;

  GcMetric(HarvesterOCMMetricMD ocmMMd, String tn, String tt, String st,
    String cn, String hp)
  {
    this.m_ocmMMd = ocmMMd;
    m_targetName = tn;
    m_harvesterTargetType = tt;
    m_harvesterSnapshotType = st;
    m_collectionName = cn;
    m_homePath = hp;
  }

  MetricResult collect(Connection c)
    throws HarvesterException
  {
    // The flag is set even when the check failed and NULL was substituted, so the column lookup
    // runs at most once while the flag stays set.
    if (!s_upi_column_fixed && m_ocmMMd.getName().equals(HarvesterMetadata.ONEOFFS_METRIC_NAME))
    {
      fixUpiColumnName(c);
      s_upi_column_fixed = true;
    }

    MetricResult ret = new MetricResult();

    /*
      For pre-11.2 Grid Control, 'oracle_home' targets are queried with the
      'host_configuration' snapshot type and the home path in place of the
      target type; 'oracle_vm_guest' targets use the home path in place of
      the target type.
    */

    String snapshotType = m_harvesterSnapshotType;
    String targetTypeOrHomePath = m_harvesterTargetType;
    // Example: an oracle_home target on pre-11.2 binds 'host_configuration' and its home path in
    // place of 'oracle_home'. An oracle_vm_guest target keeps its snapshot type and swaps only the
    // type.
    if ("oracle_home".equals(m_harvesterTargetType) && GCVersion.pre11_2GC())
    {
      snapshotType = "host_configuration";
      targetTypeOrHomePath = m_homePath;
    }
    else if ("oracle_vm_guest".equals(m_harvesterTargetType) &&
      GCVersion.pre11_2GC())
    {
      targetTypeOrHomePath = m_homePath;
    }

    OraclePreparedStatement stmt = null;
    OracleResultSet orset = null;

    try
    {
      stmt = (OraclePreparedStatement)((OracleConnection)c).prepareStatement(
        m_ocmMMd.getEmToOcmQuery());
      stmt.setRowPrefetch(ROW_PREFETCH_SIZE);

      // Guest VM virtual-computer queries use the named binds vcid and tn instead of the
      // positional layouts below.
      if ("oracle_vm_guest".equals(m_harvesterTargetType) &&
        m_ocmMMd.getName().equals(HarvesterMetadata.VIRTUAL_COMPUTER_METRIC_NAME))
      {
        // When the VM is halted, the metadata query is replaced by one that reads the VM
        // configuration tables directly, padded with nulls to sixteen columns. substr after
        // instr(..., '_', 1, 2) keeps the text after the second underscore, so 'a_b_c1' matches
        // uuid 'c1'.
        if (checkAndgetHaltedVMQuery(c) == true)
        {
          // The first statement is closed before the variable is reassigned, because the finally
          // block only closes the statement the variable holds at the end.
          JDBCUtil.close(stmt);
          stmt = (OraclePreparedStatement)((OracleConnection)c).prepareStatement(
"SELECT vm_pri_mac_addr, vm_memory, vm_num_cpus, vm_num_nics, vm_power_state \n" +
"        ,null, null, null,  null,  null,  null,  null,  null,  null,  null, null \n" +
" FROM mgmt_virt_vm_config c, mgmt_virt_vm_perf p  \n" +
" WHERE c.vm_uuid = substr(:vcid,  instr(:vcid, '_',1,2)+1) \n" +
" and c.vm_uuid=p.vm_uuid \n");
          // Initialize (vm) target type (aka uuid)
          stmt.setStringAtName("vcid", targetTypeOrHomePath);
        }
        else
        {
          // Initialize (host) target name (aka Guest VM) and (vm) target type (aka uuid)
          stmt.setStringAtName("vcid", targetTypeOrHomePath);
          stmt.setStringAtName("tn", m_targetName);
        }
      }
      else
      {
        // The target name is always bound first, and the layout decides the rest. Totals are 3
        // binds for layout 1, 6 for 3, 1 for 5, 4 for 6 and 8, 8 for 7, and 2 for any other value.
        // The query text must have exactly that many placeholders in that order.
        int bindIndex = 1;
        stmt.setString(bindIndex++, m_targetName);
        int paramLayout = m_ocmMMd.getEmToOcmQueryParamLayout();
        if (paramLayout == 1)
        {
          stmt.setString(bindIndex++, snapshotType);
          stmt.setString(bindIndex++, targetTypeOrHomePath);
        }
        else if (paramLayout == 3)
        {
          stmt.setString(bindIndex++, targetTypeOrHomePath);
          stmt.setString(bindIndex++, m_targetName);
          stmt.setString(bindIndex++, targetTypeOrHomePath);
          stmt.setString(bindIndex++, m_targetName);
          stmt.setString(bindIndex++, targetTypeOrHomePath);
        }
        else if (paramLayout == 5)
        {
          /*
            Only the target name is bound.
          */
        }
        else if (paramLayout == 6)
        {
          stmt.setString(bindIndex++, targetTypeOrHomePath);
          stmt.setString(bindIndex++, m_targetName);
          stmt.setString(bindIndex++, targetTypeOrHomePath);
        }
        else if (paramLayout == 8)
        {
          stmt.setString(bindIndex++, targetTypeOrHomePath);
          stmt.setString(bindIndex++, targetTypeOrHomePath);
          stmt.setString(bindIndex++, targetTypeOrHomePath);
        }
        else if (paramLayout == 7)
        {
          stmt.setString(bindIndex++, targetTypeOrHomePath);
          stmt.setString(bindIndex++, m_targetName);
          stmt.setString(bindIndex++, targetTypeOrHomePath);
          stmt.setString(bindIndex++, m_targetName);
          stmt.setString(bindIndex++, targetTypeOrHomePath);
          stmt.setString(bindIndex++, m_targetName);
          stmt.setString(bindIndex++, targetTypeOrHomePath);
        }
        else
        {
          /*
            We've got some other metric fetchlet.
          */

          stmt.setString(bindIndex++, targetTypeOrHomePath);
        }
      }
      // Only the first ncolumns columns are copied, from 1-based JDBC indexes into 0-based
      // ValueRow slots. A query returning fewer columns makes getString throw, and that surfaces
      // as a HarvesterException.
      int ncolumns = m_ocmMMd.getOcmColumnCount();
      orset = (OracleResultSet)stmt.executeQuery();
      String value = null;
      if (null != orset)
      {
        // An empty result leaves the MetricResult without rows; it is returned, not treated as a
        // failure.
        while (orset.next())
        {
          ValueRow valRow = ret.addValueRow();
          for (int i = 0; i < ncolumns; i++)
          {
            value = orset.getString(i + 1);
            valRow.setValue(i, value);
          }
        }
      }
    }
    catch (SQLException e)
    {
      // handle exceptions
      String ms = "collect failed for  target / EM snapshot type / targetTypeOrHomePath / sql = " +
        m_targetName + " / " + snapshotType + " / " + targetTypeOrHomePath + " / " + m_ocmMMd.getEmToOcmQuery() + " :" + e.getMessage();
      // The message carries the target, snapshot type, bound type or path and query text, which
      // identify the bind set that failed.
      s_log.error(HarvesterException.HARVESTER_LOGGING_PREFIX + ms);
      throw new HarvesterException(ms, e);
    }
    finally
    {
      //close jdbc objects
      JDBCUtil.close(stmt, orset);
    }

    return ret;
  }

  /**
   * Rewrites the shared metadata query in place, so every later collect through the same metadata
   * object sees the resolved column. A failed check is logged and falls back to NULL rather than
   * stopping collection.
   */
  private void fixUpiColumnName(Connection c)
  {
    /*
      Resolves the UPI column placeholder of the collection query to 'UPI'
      if ECM$HIST_INV_PATCHES has a column of that name, otherwise to NULL.
    */

    String cn = "NULL";

    // user_tab_columns lists only tables of the connected schema.
    String chkquery = "SELECT 1 FROM user_tab_columns WHERE table_name = :tn " +
      "AND column_name = :cn";
    ArrayList binds = new ArrayList(1);
    Object[] set = { "ECM$HIST_INV_PATCHES", "UPI" };
    binds.add(set);
    ArrayList rowsReturned = null;
    int binddtyp[] = new int[2];
    binddtyp[0] = 1;
    binddtyp[1] = 1;
    int outdtyp[] = new int[1];
    outdtyp[0] = 2;
    int outsz[] = new int[1];
    try
    {
      rowsReturned = TrackUtilities.executePreparedStatement(
        (OracleConnection)c, chkquery, binddtyp, binds, outdtyp, outsz, false);
      // A non-null row list is taken to mean that the UPI column exists.
      if (null != rowsReturned)
        cn = "UPI";
    }
    catch (SQLException ex)
    {
      // Handle exceptions
      String ms = "UPI column existence check failed; using NULL: " + ex.getMessage();
      s_log.error(HarvesterException.HARVESTER_LOGGING_PREFIX + ms);
    }
    catch (RepositoryOperationException ex)
    {
      // Handle exceptions
      String ms = "UPI column existence check failed; using NULL: " + ex.getMessage();
      s_log.error(HarvesterException.HARVESTER_LOGGING_PREFIX + ms);
    }

    // replaceAll treats the placeholder as a regular expression and replaces every match.
    m_ocmMMd.setEmToOcmQuery(m_ocmMMd.getEmToOcmQuery().replaceAll(HarvesterMetadata.UPI_COLUMN_NAME_OR_NULL, cn));
  }

  /**
   * Reports whether the guest VM named by the home path is halted. That means a master row exists
   * whose performance row is missing or has no virtual server, and whose state is not
   * OPERATION_ERROR. The home path fills both :vcid occurrences. Any exception is logged only at
   * debug level and yields false, so collect then takes the normal query path.
   */
  boolean checkAndgetHaltedVMQuery(Connection c)
  {
    boolean isHalted = false;
    String sql =
"SELECT\tvm.server_pool_guid\n" +
" FROM mgmt_virt_vm_master vm, mgmt_virt_vm_perf perf, mgmt_virt_vm_op_status opstat\n" +
" WHERE vm.vm_uuid = perf.vm_uuid (+) \n" +
" AND vm.vm_uuid = opstat.vm_uuid (+) \n" +
" AND perf.virtual_server_guid is null \n" +
" AND vm.vm_uuid = substr(:vcid,  instr(:vcid, '_',1,2)+1) \n" +
" AND nvl(opstat.op_status_name,perf.vm_power_state) != 'OPERATION_ERROR'\n";
    ArrayList binds = new ArrayList(1);
    Object[] set = { m_homePath, m_homePath };
    binds.add(set);

    ArrayList rowsReturned = null;
    int binddtyp[] = new int[2];
    binddtyp[0] = 1;
    binddtyp[1] = 1;
    int outdtyp[] = new int[1];
    outdtyp[0] = 5;
    int outsz[] = new int[2];
    try
    {
      rowsReturned = TrackUtilities.executePreparedStatement(
        (OracleConnection)c, sql, binddtyp, binds, outdtyp, outsz, false);
    }
    catch (Exception e)
    {
      if (s_log.isDebugEnabled())
      {
        String ems = "Getting Server Pool target guid failed for halted Guest VM target / type = "
          + m_targetName + " / " + m_harvesterTargetType + " : " + e.getMessage();
        s_log.debug(
          HarvesterException.HARVESTER_LOGGING_PREFIX + ems);
      }
    }

    if (null != rowsReturned)
      isHalted = true;

    return isHalted;
  }
}
