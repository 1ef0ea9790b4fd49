/*
 * Describes an oracle_vm_zone target on top of ConvergedTargetTypeInfo. Unlike the other
 * virtualization targets here, it adds no association metric to its snapshots. It reports a fixed
 * placeholder Oracle home, and getUniqueId reads the zone UUID from CM$VT_ZONE_CONFIG by target
 * name.
 */
package oracle.sysman.ccr.gcharvester.ti.vt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class HarvesterForZoneTarget
  extends ConvergedTargetTypeInfo
{
  private static final Category sLog = Category.getInstance(HarvesterForZoneTarget.class.getName());
  
  public HarvesterForZoneTarget(String targetType)
  {
    super(targetType);
  }
  
  /**
   * Always true, with no database access. getOracleHome below returns N/A for any input.
   */
  public boolean hasFakeOracleHome(Connection connection)
    throws HarvesterException
  {
    return true;
  }
  
  public String getOracleHome(String targetName, String oracleHome, Connection connection)
    throws HarvesterException
  {
    return "N/A";
  }
  
  public String getUniqueId(String targetName, Connection connection)
    throws HarvesterException
  {
    String uniqueId = null;
    String query = 
      " select zone_uuid from CM$VT_ZONE_CONFIG   where cm_target_name = :1   and cm_target_type = 'oracle_vm_zone' ";
    
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try
    {
      statement = connection.prepareStatement(query);
      statement.setString(1, targetName);
      resultSet = statement.executeQuery();
      // The loop keeps the last zone_uuid read, and the method returns null when nothing matches.
      while (resultSet.next()) {
        uniqueId = resultSet.getString(1);
      }
    }
    catch (SQLException e)
    {
      String message = "Error while getting unique id for oracle_vm_zone by query: " + query;
      HarvesterUtil.logErrorMessage(sLog, e, message);
      throw new HarvesterException(message, e);
    }
    finally
    {
      // Closes the statement and result set after either a successful read or a logged and wrapped
      // SQLException.
      JDBCUtil.close(statement, resultSet);
    }
    return uniqueId;
  }
}
