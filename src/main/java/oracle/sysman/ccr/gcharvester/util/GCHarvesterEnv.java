/*
 * Loads every name/value row with a non-null value from mgmt_ocm_upl_props into one shared map,
 * which the static accessors then read. init must run before any lookup: until then getProperty
 * returns null and each flag falls back to its default. The table is read only on the first init
 * that succeeds. Every init call, even after that, also runs GCVersion.init and
 * DatabaseMetricCallback.setGCHarvInitProperties.
 */
package oracle.sysman.ccr.gcharvester.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.ti.database.DatabaseMetricCallback;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class GCHarvesterEnv
{
  private static final Category sLog;
  private static final String OCM_PROPS_QUERY = "select name, str_value from mgmt_ocm_upl_props where str_value is not null";
  /**
   * Set only after initialize returns, so a failed load leaves it false and the next init call
   * builds a new instance and queries again.
   */
  private static volatile boolean sInitialize = false;
  private static GCHarvesterEnv instance = null;
  private Map properties;
  
  private GCHarvesterEnv()
  {
	  this.properties = new HashMap();
  }
  
  public static void init(Connection con) throws HarvesterException
  {
    if (!sInitialize) {
      instance = new GCHarvesterEnv();
      instance.initialize(con);
      sInitialize = true;
    }
    GCVersion.init(con);
    DatabaseMetricCallback.setGCHarvInitProperties();
  }
  
  public static String getProperty(String propertyName)
  {
    String propVal = null;
    if (instance != null) {
      propVal = (String)instance.properties.get(propertyName);
    }
    return propVal;
  }
  
  public static boolean isGlobalGCForced()
  {
    return checkForTrue("is_gc_force");
  }
  
  public static boolean canDeleteFiles()
  {
    return checkForFalse("delete_upload_file");
  }
  
  public static boolean isTestEnv()
  {
    return checkForTrue("gc_harvester_test_env");
  }
  
  public static boolean ignoreErrors()
  {
    return checkForFalse("ignore_errors");
  }
  
  public static boolean overrideTestConverged()
  {
    return checkForTrue("harvester_test_override");
  }
  
  public static boolean testPeriodicMetric()
  {
    return checkForTrue("harvester_test_periodic_metric");
  }
  
  /**
   * Defaults to false, and only a case-insensitive "true" turns the flag on. For example "TRUE"
   * gives true, while "yes", an empty value or a missing key give false.
   */
  private static boolean checkForTrue(String keyToLookup)
  {
    boolean retVal = false;
    String propVal = getProperty(keyToLookup);
    if ((propVal != null) && (propVal.equalsIgnoreCase("true"))) {
      retVal = true;
    }
    return retVal;
  }
  
  /**
   * Defaults to true, and only a case-insensitive "false" turns the flag off. So canDeleteFiles
   * and ignoreErrors report true when the property is absent.
   */
  private static boolean checkForFalse(String keyToLookup)
  {
    boolean retVal = true;
    String propVal = getProperty(keyToLookup);
    if ((propVal != null) && (propVal.equalsIgnoreCase("false"))) {
      retVal = false;
    }
    return retVal;
  }
  
  private void initialize(Connection con) throws HarvesterException
  {
    PreparedStatement pStmt = null;
    ResultSet rSet = null;
    try
    {
      pStmt = con.prepareStatement(OCM_PROPS_QUERY);
      
      rSet = pStmt.executeQuery();
      while (rSet.next())
      {
        String propName = rSet.getString(1);
        String propVal = rSet.getString(2);
        // If two rows share a name, the later row overwrites the earlier one. The query already
        // excludes null values.
        this.properties.put(propName, propVal);
      }
    }
    catch (SQLException e)
    {
      String errMsg = "Error in getting data from mgmt_ocm_upl_props";
      HarvesterUtil.logErrorMessage(sLog, e, errMsg);
      throw new HarvesterException(errMsg, e);
    }
    finally
    {
      // Runs on success and on failure, closing the result set before the statement that produced
      // it.
      JDBCUtil.close(rSet);
      JDBCUtil.close(pStmt);
    }
  }
  
  static
  {
	 sLog = Category
        .getInstance(GCHarvesterEnv.class.getName());
  }
}
