/*
 * Provides shared helpers for logging, for logging to the repository and for choosing
 * version-specific adaptors. Each adaptor is picked by the repository version, loaded by class
 * name and cached in a static field. The adaptor getters and releaseNetworkConnection rely on
 * GCVersion.init having succeeded, because they call its pre-release checks.
 */
package oracle.sysman.ccr.gcharvester.util;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * HarvesterUtil - to store common functionality, e.g. logging and error message creating
 * 
 */
public class HarvesterUtil
{
  private static volatile IProxyAdaptor sProxyAdaptor = null;
  private static volatile IRemoteDBConAdapter sRemoteDBConAdaptor = null;
  private static final Category sLog;

  public static void releaseNetworkConnection()
  {
    // For the older repositories recognised by pre11_1GC, there is no shared network connection to
    // release.
    if (GCVersion.pre11_1GC()) {
      return;
    }
    NetworkUtil.releaseConnection();
  }

  public static IProxyAdaptor getProxyAdaptor()
  {
    // The adaptor is created lazily and then reused. While the field is null, every call tries to
    // load it again.
    if (sProxyAdaptor == null) 
    {
       try 
       {
         String className = "oracle.sysman.ccr.gcharvester.util.ProxyAdaptor12GC";

         // For example, when pre11_2GC is true the Pre12GC class is loaded, and otherwise the 12GC
         // class is loaded.
         if (GCVersion.pre11_2GC()) {
           className = "oracle.sysman.ccr.gcharvester.util.ProxyAdaptorPre12GC";
         }
         Class adaptor = HarvesterUtil.class.getClassLoader().loadClass(className);

         sProxyAdaptor = (IProxyAdaptor)adaptor.newInstance();
       } 
       catch (Throwable t) 
       {
         // Any failure, such as a missing class or a failed cast, is logged and null is returned,
         // so callers must handle a null adaptor.
         sProxyAdaptor = null;
         logErrorMessage(sLog, t, 
		          "Error while loading the class ProxyAdaptor");
       }
    }
    return sProxyAdaptor;
  }

  public static IRemoteDBConAdapter getRemoteDBConAdapter()
  {
    if (sRemoteDBConAdaptor == null)
    {
      try 
      {
        String className = "oracle.sysman.ccr.gcharvester.util.RemoteDBConAdapter12c";
        if (GCVersion.pre11_2GC()) 
        {
          className = "oracle.sysman.ccr.gcharvester.util.RemoteDBConAdapterPre12c";
        }
        Class adaptor = HarvesterUtil.class.getClassLoader().loadClass(className);

        
	sRemoteDBConAdaptor = (IRemoteDBConAdapter)adaptor.newInstance(); 
	
      }
      catch (Throwable t)
      {
        sRemoteDBConAdaptor = null;
        logErrorMessage( sLog, t, 
		          "Error while loading the class IRemoteDBConAdapter");
      }
    }
    return sRemoteDBConAdaptor;
  }

  public static void logErrorMessage(Category logger, Throwable th, String errMsg)
  {
    // The short message always goes out at error level. The full stack trace is added only when
    // debug is enabled. th must not be null, because its message is read here.
    logger.error("GC OCM Harvester: " + errMsg + ": " + th.getMessage());
    if (logger.isDebugEnabled()) {
      logger.debug(errMsg, th);
    }
  }

  public static void logToRepository(OracleConnection con, String message)
  {
    OracleCallableStatement stmt = null;
    try
    {
      // The anonymous PL/SQL block takes the message as its only bind parameter.
      String sql ="BEGIN\n"+
                      "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -200, ?,\n"+
                      "    v_log_level_in => MGMT_GLOBAL.G_ERROR);\n" +
                  "END;    \n";
      stmt = (OracleCallableStatement)con.prepareCall(sql);
 
      stmt.setString(1, message);
      stmt.execute();
    }
    catch (Throwable t)
    {
      // logging to the repository is best effort; failures are ignored
    }
    finally
    {
      // The statement is closed whether or not the call succeeded.
      JDBCUtil.close(stmt);
    }
  }

  static
  {
	sLog = Category
        .getInstance(HarvesterUtil.class.getName());
  }
}
