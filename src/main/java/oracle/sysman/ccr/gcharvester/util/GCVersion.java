/*
 * Reads the repository version string once, from the CORE row of mgmt_versions, and caches it in a
 * static field that every later call reuses. The pre-release checks compare fixed thresholds
 * against that cached value. That means init must succeed first, or they throw.
 */
package oracle.sysman.ccr.gcharvester.util;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.util.Utils;
import oracle.sysman.eml.ecm.track.TrackUtilities;

import org.apache.log4j.Category;

public class GCVersion
{
  private static final Category sLog;
  private static final String GET_OMS_VERSION = " SELECT version FROM mgmt_versions WHERE component_name= 'CORE' ";
  private static volatile String sGCVersion = null;
  
  public static void init(Connection con)
    throws HarvesterException
  {
    gcRepositoryVersion(con);
  }
  
  public static String gcRepositoryVersion()
  {
    // Thrown when init has not yet stored a version, including after an init that failed.
    if (sGCVersion == null) {
      throw new IllegalStateException("GCVersion.init should be called before calling this method");
    }
    return sGCVersion;
  }
  
  public static boolean pre11_1GC()
  {
    // True only when Utils.compareVersions returns 1 for this threshold compared with the
    // repository version. Any other result gives false.
    return Utils.compareVersions("11.1.0.1.0", gcRepositoryVersion()) == 1;
  }
  
  public static boolean pre11_2GC()
  {
    return Utils.compareVersions("11.2", gcRepositoryVersion()) == 1;
  }
  
  private static String gcRepositoryVersion(Connection con)
    throws HarvesterException
  {
    if (sGCVersion == null)
    {
      ArrayList list = null;
      try {
        list = TrackUtilities.executePreparedStatement((OracleConnection)con, GET_OMS_VERSION, 
          null, null, new int[] { 1 }, new int[] { 64 }, false);

      }
      catch (Exception e)
      {
        String errmsg = "Failed to get OMS version : " + e.getMessage();
        HarvesterUtil.logErrorMessage(sLog, e, errmsg);
        throw new HarvesterException(errmsg, e);
      }
      // An empty result is treated as a failure, just like a query error, so the version stays
      // null and a later init retries.
      if ((list == null) || (list.isEmpty()))
      {
        throw new HarvesterException("Failed to get OMS version");
      }
      // Only the first column of the first row is used, and any further rows are ignored.
      Object[] row = (Object[])list.get(0);
      sGCVersion = (String)row[0];
      if (sLog.isDebugEnabled()) {
        sLog.debug("GC Version: " + sGCVersion);
      }
    }
    return sGCVersion;
  }
  
  static
  {
	 sLog = Category
        .getInstance(GCVersion.class.getName());
  }
}
