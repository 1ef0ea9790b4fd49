package oracle.sysman.ccr.gcharvester;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.emSDK.job.CommandManager;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * Job entry point; any failure is written to the repository as the harvester error flag and then
 * rethrown.
 */
public class GCHarvesterImpl
{
  /**
   * Logs under the HarvesterJobUtils category, so messages appear under that name.
   */
  private static final Category s_log = Category.getInstance(HarvesterJobUtils.class.getName());

  public GCHarvesterImpl()
  {
  }

  /**
   * Main entry point to the harvester job.
   */
  public void harvesterMain(HashMap hmJobParam, CommandManager myCmdMnger) throws Exception
  {
    OracleConnection conn = null;

    try
    {
      try
      {
        conn = (OracleConnection) myCmdMnger.getConnection();
        
        // Commit should NOT be performed automatically; any failure
        // to switch off auto-commit is ignored
        try
        {
          // With auto-commit off, the flag update commits explicitly; if switching fails, the job
          // continues in whatever mode the connection has.
          conn.setAutoCommit(false);
        }
        catch (Throwable ignored)
        {
        }
      }
      catch (SQLException e)
      {
        String errorMsg = "Failed to get connection from repository: " + e.getMessage();
        s_log.error("GC OCM Harvester: " + errorMsg);
        throw new HarvesterException(errorMsg, e);
      }

      // getConnection can return null without throwing, so that case is checked separately.
      if (conn == null)
      {
        String errorMsg = "Failed to get connection from repository";
        s_log.error("GC OCM Harvester: " + errorMsg);
        throw new HarvesterException(errorMsg);
      }

      // Initialize the harvester error flag but now early to make
      // sure that it is available to the UI immediately
      updateReportedHarvesterErrorInfo(conn,"NO_HARVESTER_ERROR");
      
      // Contains the main collection processing logic
      HarvesterJobUtils.performOCMCollections(conn,myCmdMnger.getServletContext());
      
      // The finally block still runs here, so the connection is closed on success too.
      return;
    }
    catch (Throwable e)
    {
      // Called even when conn is null, since the failure may have happened while getting the
      // connection.
      HarvesterUtil.logToRepository(conn, e.getMessage());
      
      if (!(e instanceof HarvesterException))
        s_log.error("GC OCM Harvester: Caught non-harvester exception: " + e.getMessage(), e);

      if (s_log.isDebugEnabled())
        s_log.debug("GC OCM Harvester: Error stacktrace for the harvester error", e);

      // Now report the error state.
      String userFriendlyErrorMsg = null;

      // Truncate the message to fit the column size
      if (e.getMessage() != null && e.getMessage().length() > 4000)
        userFriendlyErrorMsg = e.getMessage().substring(0,3999);
      else
        userFriendlyErrorMsg = e.getMessage();
      
      // The message was cut earlier: over 4000 characters keeps the first 3999, e.g. 5000 becomes
      // 3999; 4000 or fewer is stored whole, null as null.
      if (conn != null)
      {
        try
        {
          // A failure to record the flag is swallowed so the original error is what propagates.
          updateReportedHarvesterErrorInfo(conn,userFriendlyErrorMsg);
        }
        catch (HarvesterException he)
        {
          // already logged; the original error is thrown below
        }
      }

      // Exceptions are rethrown unchanged; Errors are wrapped because the method only declares
      // Exception.
      if (e instanceof Exception)
        throw (Exception) e;
      else
        throw new Exception(e.getMessage(), e);
    }
    finally
    {
      // Closes on every exit path, whether returning normally or throwing.
      OracleConnection theConn = conn;
      conn = null;
      JDBCUtil.close(theConn);
    }
  } // harvesterMain()
  
  /**
   * Sets or clears the flag that is used to provide error information to
   * the UI. The 'pErrorTxt' arg in the call determines whether there has
   * been an error or not - the string "NO_HARVESTER_ERROR"
   * means no error.
   */
  private static void updateReportedHarvesterErrorInfo(
    OracleConnection pConn, 
    String           pErrorTxt
    )
    throws HarvesterException
  {
    PreparedStatement pstmtFlag = null;
    // One row keyed 'harv_error' holds the flag; the MERGE updates it or inserts it on first use.
    final String SETTINGS_TABLE = "mgmt_ocm_upl_props";

    try
    {
      pstmtFlag = pConn.prepareStatement(
        "      MERGE INTO " + SETTINGS_TABLE + " p\n"
      + "      USING dual\n"
      + "      ON ( name = 'harv_error' )\n"
      + "      WHEN MATCHED THEN UPDATE SET p.str_value = ?\n" 
      + "      WHEN NOT MATCHED THEN INSERT (name, str_value)\n"
      + "      VALUES ('harv_error', ?)\n");

      // First parameter is for the UPDATE, second for the INSERT
      pstmtFlag.setString(1,pErrorTxt);
      // The same text is bound to both placeholders so update and insert store identical values.
      pstmtFlag.setString(2,pErrorTxt);
      pstmtFlag.executeUpdate();
      // Explicit commit is required since harvesterMain switches auto-commit off.
      pConn.commit();
    }
    catch (SQLException e)
    {
      String errorMsg = "Failed to insert or update harvester error flag from " + SETTINGS_TABLE + ": " + e.getMessage();
      s_log.error("GC OCM Harvester: " + errorMsg);
      throw new HarvesterException(errorMsg, e);
    }
    finally
    {
      // Closed even when execute or commit fails after the statement was prepared.
      if (pstmtFlag != null)
        JDBCUtil.close(pstmtFlag);
    }
  }
}
