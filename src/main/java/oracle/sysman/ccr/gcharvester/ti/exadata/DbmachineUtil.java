package oracle.sysman.ccr.gcharvester.ti.exadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 *  Util methods for Exadata target type.
 */

public class DbmachineUtil
{

   /**
   * Fetches the DBMachineID property of a dbmachine target from emrep.
   * @private
   * @param  con        connection to repository database
   * @param  tname      target name
   * @return DBMachineID property value, or null if not found
   */
  public static String getDbmachineTargetName(Connection con, String tname)
  {
    // Stays null when no row matches or the query fails.
    String dbmsysname = null;
    
    // The rownum < 2 limit returns at most one row, so the loop below reads a single value.
    String query = 
    "SELECT property_value"
   +" FROM mgmt$target_properties s"   
   +" WHERE s.property_name = 'DBMachineID'"
   +" AND s.target_type = 'oracle_dbmachine'" 
   +" AND s.target_name = ?"
   +" AND rownum < 2 ";
   
    
                    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      stmt = con.prepareStatement(query);
      stmt.setString(1, tname);
      rs = stmt.executeQuery();
      
      while (rs.next()) dbmsysname = rs.getString(1);
    } // end try
    catch (SQLException e)
    {
      // SQL errors are logged, not thrown, so a failure looks the same to the caller as a missing
      // property: a null return.
      String msg = "Error while getting values for oracle_emrep by query: " + query;
      HarvesterUtil.logErrorMessage(s_log, e, msg);
    } // end catch
    finally 
    {
      // Runs on both the success and the error path.
      JDBCUtil.close(stmt, rs);
    }
    
    return dbmsysname;
  } 
  /** The log category for static reference. */
  private final static Category s_log = Category.getInstance(ExadataUtil.class.getName());
  
  /* N/A as Oracle home */
  public final static String oracleHome = "N/A";
}
