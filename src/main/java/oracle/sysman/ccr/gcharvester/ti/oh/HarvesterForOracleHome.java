/*
 * Resolves the Oracle Home location and target name of oracle_home targets by querying the
 * repository views mgmt$target_properties and mgmt$oh_home_info. getOracleHome and getTargetName
 * both go through getOHTargetProperty, which reads one INSTANCE property per query, and
 * getTargetName chooses between the install location and the OUI home name depending on which
 * properties the target has.
 */
package oracle.sysman.ccr.gcharvester.ti.oh;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class HarvesterForOracleHome extends ConvergedTargetTypeInfo
{

  private static final String INSTALL_LOCATION_PROPERTY = "INSTALL_LOCATION";
  private static final String INVENTORY_PROPERTY = "INVENTORY";
  private static final String MW_HOME_PROPERTY = "MW_HOME";

  /**
   * Binds the target name first and the property name second; only the first matching row is read.
   */
  private static final String getOHProperty = "select property_value from mgmt$target_properties " +
  		                                         "where target_name = ? " + 
  		                                         "and  target_type = 'oracle_home' " +
  		                                         "and property_name = ? " +
  		                                         "and property_type = 'INSTANCE'";
  
  private static final String getHomeName = "select oui_home_name from mgmt$oh_home_info " +
  		                                      "where target_name = ?  ";
  
  private static final Category sLog = Category.getInstance(HarvesterForOracleHome.class.getName());
  
  public HarvesterForOracleHome(String targetType)
  {
    super(targetType);
  }

  public boolean hasFakeOracleHome(Connection conn) throws HarvesterException{
    return true;
  }

  /**
   * Ignores the oracleHome argument; the result is the INSTALL_LOCATION property, or null when the
   * target has none.
   */
  public String getOracleHome(String targetName, String oracleHome, Connection conn) throws HarvesterException{
      return getOHTargetProperty(targetName, INSTALL_LOCATION_PROPERTY, conn);
  }

  /**
   * Needs up to three queries. Without INVENTORY the name is INSTALL_LOCATION; with both INVENTORY
   * and MW_HOME it is also INSTALL_LOCATION; with INVENTORY but no MW_HOME it is the OUI home
   * name. For example, a target with INVENTORY set and no MW_HOME property gets its name from
   * mgmt$oh_home_info.
   */
  public String getTargetName(String targetName, String existingTargetName,
                              Connection conn) throws HarvesterException
  {
    //decides target name for oracle_home on basis of type of Oracle Home
    String targetNmString = null;
    if(getOHTargetProperty(targetName, INVENTORY_PROPERTY, conn) == null)
    {
      targetNmString = getOHTargetProperty(targetName, INSTALL_LOCATION_PROPERTY, conn);
    }
    else
    {
      if(getOHTargetProperty(targetName, MW_HOME_PROPERTY, conn) != null)
      {
        targetNmString = getOHTargetProperty(targetName, INSTALL_LOCATION_PROPERTY, conn);
      } 
      else
      {
        targetNmString = getOUIHomeName(targetName, conn);
      }
    }
    return targetNmString;
  }

  /**
   * Returns the first row's value, or null when no row matches; a SQLException is handed to
   * HarvesterUtil.logErrorMessage and, if that returns, null is returned as well. The statement
   * and result set are closed in every case.
   */
  private String getOHTargetProperty(String targetName, String propertyName, Connection conn) 
                          throws HarvesterException 
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    String property = null;
    try
    {
      ps = conn.prepareStatement(getOHProperty);
      ps.setString(1, targetName);
      ps.setString(2, propertyName);
      rs = ps.executeQuery();
      if(rs.next())
      {
        property = rs.getString(1);
      }
    }
    catch(SQLException sqle)
    {
      String errorMsg = "Error while fetching " + propertyName + " property value for " + 
                        "oracle_home target: " + targetName;
      HarvesterUtil.logErrorMessage(sLog, sqle, errorMsg);
    }
    finally
    {
      JDBCUtil.close(ps, rs);
    }
    return property;
  }
  
  /**
   * Same pattern as getOHTargetProperty, against mgmt$oh_home_info, giving null when the target
   * has no row there.
   */
  private String getOUIHomeName(String targetName, Connection conn) 
                    throws HarvesterException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    String ouiHomeName = null;
    try
    {
      ps = conn.prepareStatement(getHomeName);
      ps.setString(1, targetName);
      rs = ps.executeQuery();
      if(rs.next())
      {
        ouiHomeName = rs.getString(1);
      }
    }
    catch(SQLException sqle)
    {
      String errorMsg = "Error while fetching OUI Home Name for " + 
                        "oracle_home target: " + targetName;
      HarvesterUtil.logErrorMessage(sLog, sqle, errorMsg);
    }
    finally
    {
      JDBCUtil.close(ps, rs);
    }
    return ouiHomeName;
  }
}
