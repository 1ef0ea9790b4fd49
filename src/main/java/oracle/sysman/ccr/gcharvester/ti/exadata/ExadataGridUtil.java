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

public class ExadataGridUtil
{


  /**
   * Fetches the DBMachineID of the dbmachine containing the given Exadata grid target from emrep.
   * @private
   * @param  con        connection to repository database
   * @param  tname      Exadata grid target name
   * @return DBMachineID property value, or null if not found
   */
  public static String getDBMachineId(Connection con, String tname)
  {
    // Stays null when no dbmachine contains the grid or the query fails.
    String dbmsysname = null;
    
    // Uses the same join as the grid association query, but the destination type is fixed, so only
    // the name is bound. There is no row limit here.
    String query = 
    "SELECT  tp.property_value"+ 
" FROM GC_ASSOC_INSTANCES ASSOC"+		
" JOIN MGMT_TARGETS SRC_TARGETS ON ASSOC.SOURCE_ME_GUID = SRC_TARGETS.TARGET_GUID"+
" JOIN MGMT_TARGETS DEST_TARGETS ON ASSOC.DEST_ME_GUID = DEST_TARGETS.TARGET_GUID"+
" JOIN MGMT$TARGET_PROPERTIES TP ON TP.TARGET_GUID = SRC_TARGETS.TARGET_GUID"+
" WHERE SRC_TARGETS.TARGET_TYPE =  'oracle_dbmachine'"+
" AND DEST_TARGETS.TARGET_TYPE = 'oracle_exadata_grid'"+
" AND DEST_TARGETS.TARGET_NAME= ?" +		
" AND ASSOC.ASSOC_TYPE = 'app_composite_contains' "+
" AND tp.property_name = 'DBMachineID' ";	
    
                    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      stmt = con.prepareStatement(query);
      stmt.setString(1, tname);
      // If several rows match, the loop keeps the last one read; the query has no ORDER BY, so
      // which row that is is not fixed.
      rs = stmt.executeQuery();
      
      while (rs.next()) dbmsysname = rs.getString(1);
    } // end try
    catch (SQLException e)
    {
      // The error is logged and swallowed; the caller gets null.
      String msg = "Error while getting targetname for oracle_exadata_grid by query: " + query;
      HarvesterUtil.logErrorMessage(s_log, e, msg);
    } // end catch
    finally 
    {
      JDBCUtil.close(stmt, rs);
    }
    
    return dbmsysname;
  } // end method getDBMachineId

  /** The log category for static reference. */
  private final static Category s_log = Category.getInstance(ExadataGridUtil.class.getName());
  
  /* No OH */
  public final static String oracleHome = "N/A";
}
