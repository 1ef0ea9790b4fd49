/*
 * Helpers for setting up the collector: they test a direct or proxied connection through a
 * NetworkConfiguration, build an authenticated or anonymous registration principal, write it to a
 * response file and run configCCR on that file. getResponseFile creates the file,
 * createResponseFile fills it, execConfigCCR passes it after -R and deleteResponseFile removes it.
 * After configCCR exits, execConfigCCR reloads the collector's configuration and checks that the
 * collector is connected and the Scheduler is running. Proxy settings come from UplinkSystemConfig
 * in proxyFromCCR or from the caller in testProxyConnection. Both change the proxy state held in
 * the NetworkConfiguration passed in.
 */
package oracle.sysman.ccr.gcharvester.util;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.install.AnonymousMailRegistrationPrincipal;
import oracle.sysman.ccr.collector.install.ConfigResponse;
import oracle.sysman.ccr.collector.install.ConnectionException;
import oracle.sysman.ccr.collector.install.InvalidEndPointException;
import oracle.sysman.ccr.collector.install.InvalidRepeaterException;
import oracle.sysman.ccr.collector.install.InvalidValueException;
import oracle.sysman.ccr.collector.install.MetaLinkEmailPrincipal;
import oracle.sysman.ccr.collector.install.NetworkConfiguration;
import oracle.sysman.ccr.collector.install.OCMRegistrationPrincipal;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.collector.security.AuthenticationKey;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.collector.util.UplinkHomeConfig;
import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.gcharvester.GCConfigureCCRException;
import oracle.sysman.ccr.netmgr.EndPoint;
import oracle.sysman.ccr.netmgr.NetworkException;
import oracle.sysman.ccr.netmgr.OCMEndPoint;
import oracle.sysman.ccr.scheduler.Scheduler;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.crypt.Crypt;

import org.apache.log4j.Category;

public class OCMConfigureUtil
{
  private static final Category sLog = Category.getInstance(OCMConfigureUtil.class.getName());

  private static final String	CCR_HOME				 = "ccr";
  private static final String	BIN_DIR				 = "bin";
  private static final String	CONFIGCCR			 = "configCCR";
  private static final String	WIN_FILETYPE		 = ".exe";
  private static final String	SH_FILETYPE			 = "";
  private static final String	OCM_FILE_PREFIX = "ocm";
  private static final String	OCM_FILE_POSTFIX = ".rsp";
  private static final String	SETUP_OPTION		 = "-R";

  /**
   * Exit status execConfigCCR requires from configCCR; any other value becomes a
   * GCConfigureCCRException that carries the command output.
   */
  private static final int		SUCCESS				 = 0;

  /**
   * Checks whether the connected collector is registered in anonymous mode.
   * @return true if the collector is connected and the registration mode is anonymous
   */
  public static boolean ocmInUnauthMode()
  {
 
    if (Collector.isDisconnected())
    {
      return false;
    }

    String lRegMode = UplinkSystemConfig.getInstance().getProperty("ccr.registration_mode");
    // Only the exact value "anon" counts; a missing property or any other spelling or case gives
    // false.
    if (lRegMode != null && lRegMode.equals("anon"))
    {
      return true;
    }

    return false;
  }

  /**
   * Reads ORACLE_HOME as a JVM system property, not from the process environment, and adds
   * WIN_FILETYPE when os.name starts with "Windows" (case-sensitive), otherwise SH_FILETYPE; e.g.
   * /u01/oh on Linux gives /u01/oh/ccr/bin/configCCR followed by SH_FILETYPE.
   */
  public static String getConfigCCRFile()
  {
    String lSuffix = SH_FILETYPE;
    String lOracleHome = System.getProperty("ORACLE_HOME");
    if (System.getProperty("os.name").startsWith("Windows")) // Windows
      lSuffix = WIN_FILETYPE;

    return FileSpec.catfile( new String[]
    { lOracleHome, CCR_HOME, BIN_DIR, CONFIGCCR + lSuffix });
  }

  /**
   * Passes a null password with anonymous fallback on, so no authentication is tried: the result
   * is an AnonymousMailRegistrationPrincipal when the stored email property is set and null when
   * it is absent.
   */
  public static OCMRegistrationPrincipal createOCMPrincipalFromCCR(EndPoint pOCMEndPoint)
  {
    if (sLog.isDebugEnabled())
    {
      sLog.debug("Inside createOCMPrincipalFromCCR");
    }
   
    return( createOCMPrincipal(pOCMEndPoint,
                               UplinkSystemConfig.getInstance().getProperty("ccr.metalink_email.address"),
                               null,
                               true ));
    }

  /**
   * A null user gives null. A non-blank password is checked by OCMEndPoint.authenticateUser, and
   * success gives a MetaLinkEmailPrincipal holding the returned token. A NetworkException, or a
   * null or blank password, gives an AnonymousMailRegistrationPrincipal when pRegUnauthOnFailure
   * is true and null otherwise; e.g. (user, "  ", true) trims to empty and returns the anonymous
   * principal.
   */
  public static OCMRegistrationPrincipal createOCMPrincipal(EndPoint pOCMEndPoint,
                                                            String   pUsername,
                                                            String   pPassword,
                                                            boolean  pRegUnauthOnFailure)
  {
    if (sLog.isDebugEnabled())
    {
      sLog.debug("Inside createOCMPrincipal with user: " + pUsername);
    }

    if( pUsername == null )
      return null;

    if (( pPassword != null ) && (pPassword.trim().length() > 0 ))
    {
      try
      {
        OCMEndPoint lEP = new OCMEndPoint(pOCMEndPoint);
        String lUserToken = lEP.authenticateUser(pUsername, pPassword.getBytes());
        return new MetaLinkEmailPrincipal(pUsername, pPassword.getBytes(),lUserToken);
      }
      catch (NetworkException e)
      {
        if (pRegUnauthOnFailure)
        {
          if (sLog.isDebugEnabled())
          {
            sLog.debug("authenticate failed, registering using AnonymousMailRegistrationPrincipal.");
          }
          return new AnonymousMailRegistrationPrincipal(pUsername);
        }
        else
        {
          if (sLog.isDebugEnabled())
          {
            sLog.debug("authenticate failed, skiping registration.");
          }
          return null;
        }
      }
    }
    else
    {
      if (sLog.isDebugEnabled())
      {
        sLog.debug("passwd is null");
      }
      if (pRegUnauthOnFailure)
      {
        return new AnonymousMailRegistrationPrincipal(pUsername);
      }
    }
   
    return null;
  }

  /**
   * An IOException from ConfigResponse is rethrown as GCConfigureCCRException with the cause kept.
   */
  public static void createResponseFile( NetworkConfiguration pSup,
                                         OCMRegistrationPrincipal pPrincipal,
                                         String pRespFile)
  throws GCConfigureCCRException
  {
    try
    {
      ConfigResponse.createResponseFile(pRespFile, pSup, pPrincipal);
      if (sLog.isDebugEnabled())
      {
        sLog.debug("Response file " + pRespFile + " has been created.");
      }
    }
    catch( IOException e )
    {
      throw new GCConfigureCCRException("Failed to create response file, IOException: "+e.getMessage(), e);
    }
  }

  public static void execConfigCCR(String pPath, String pRespFile)
  throws GCConfigureCCRException
  {
    String[] cmd = new String[] { pPath, SETUP_OPTION, pRespFile } ;
    // getEnvArray drops any inherited ORACLE_CONFIG_HOME and appends NEED_EXIT_CODE=TRUE. The
    // child therefore sees ORACLE_CONFIG_HOME only when the JVM property of that name is
    // non-empty; it is then added last in a copy one entry longer, e.g. 30 entries become 31.
    String[] environ = Platform.getEnvArray();
    String [] environ1 = environ;
    String lenv = System.getProperty("ORACLE_CONFIG_HOME");

    if( (lenv != null) && (lenv.length() > 0))
    {
      environ1 = new String[environ.length+1];
      int i=0;
      for(; i<environ.length; i++)
      {
        environ1[i] = environ[i];
      }
      environ1[i] = "ORACLE_CONFIG_HOME=" + lenv;
    }

    if (sLog.isDebugEnabled())
    {
      String lEnvStr = "";
      for(int j=0; j<environ1.length; j++)
      {
        lEnvStr = lEnvStr + environ1[j] + ", ";
      }
      sLog.debug("Env variable passed to configCCR command: " + lEnvStr);
    }
   
    try
    {
      int ret;
      StringBuffer output = new StringBuffer();
      ret = oracle.sysman.ccr.util.Process.exec(cmd, environ1, null).waitFor(output);
      if (ret != SUCCESS)
      {
        throw new GCConfigureCCRException("configCCR command failed, return code is "+ ret+" and output is "+output);
      }
      if (sLog.isDebugEnabled())
      {
        sLog.debug("configCCR cmd message: "+output);
      }
      // The reloads and the key load run only after a zero exit, so the checks below read the
      // reloaded configuration rather than values cached before the command ran.
      UplinkSystemConfig.reload();
      UplinkHomeConfig.reload();
      Scheduler.reload();
      Collector.setDisconnected();
      // Load authentication key
      try
      {
        SecurityMgr.getInstance().setAuthenticationKey(AuthenticationKey.instantiate());
      }
      catch (AuthenticationFailure af)
      {
        throw new GCConfigureCCRException("Unable to load the AuthenticationKey: "+af.getMessage(), af);
      }

      // A zero exit alone is not success: a collector still disconnected or a stopped Scheduler
      // after the reloads also fails the call.
      if (Collector.isDisconnected())
      {
        throw new GCConfigureCCRException(
          "Collector still in disconnected mode, although command configCCR -R <respFile> was successfull.");
      }
      if (Scheduler.isStopped())
      {
        throw new GCConfigureCCRException(
            "Scheduler is not running, although command configCCR -R <respFile> was successfull.");
      }
    }
    catch (IOException e)
    {
      throw new GCConfigureCCRException( "IOException in executing the configCCR command: "+e.getMessage(), e);
    }
    catch (InterruptedException e)
    {
      throw new GCConfigureCCRException( "InterruptedException in executing the configCCR command: "+e.getMessage(), e);
    }
  }
  /**
   * Creates an empty, uniquely named file of the form ocm<number>.rsp in ORACLE_HOME/ccr/bin and
   * returns bindir joined with that name. The file already exists on return.
   */
  public static String getResponseFile()
    throws GCConfigureCCRException
  {
    String lOracleHome = System.getProperty("ORACLE_HOME");
    String bindir = FileSpec.catfile(new String[]
    { lOracleHome, CCR_HOME, BIN_DIR});
    File respFile;
    String lRespFileName = "";
    try
    {
      respFile = File.createTempFile(OCM_FILE_PREFIX, OCM_FILE_POSTFIX, new File(bindir));
      lRespFileName = respFile.getName();
    }
    catch (IOException e)
    {
      throw new GCConfigureCCRException( "IOException in creating the tmp response file: "+e.getMessage(), e);
    }
    return(FileSpec.catfile(new String[] { bindir, lRespFileName } ));
  }

  /**
   * A missing file is a no-op. If deletion fails, System.gc() runs before one more attempt, which
   * can let unreachable streams still holding the file be finalized. If that attempt fails too,
   * removal is deferred to JVM exit and no error is reported.
   */
  public static void deleteResponseFile(String pFile)
  {
    File f = new File(pFile);
    if( !f.exists() )
    {
      return;
    }
    if( !f.delete() )
    {
      // try again to delete it
      System.gc();
      if (!f.delete())
      {
        // register to be deleted on exit.
        f.deleteOnExit();
      }
    }
    return;
  }

  public static EndPoint proxyFromCCR(NetworkConfiguration pSup)
  {
    if( sLog.isDebugEnabled() )
    {
      sLog.debug("Inside proxyFromCCR");
    }
   
    Config lsc = UplinkSystemConfig.getInstance();
    String host = lsc.getProperty("http.proxyHost");
    String port = lsc.getProperty("http.proxyPort");
    String username = lsc.getProperty("http.proxyUser");
    String passwd = lsc.getProperty("http.proxyPassword");

    String seed = lsc.getProperty("ccr.proxypswd.seed");
    String pwdwotouch = null;
    // The stored password is decrypted only when both a non-empty seed and a password exist.
    // Otherwise it stays null, and testProxyConnection then sets no credentials even if a user is
    // stored.
    if( (seed != null) && (seed.length() > 0) && (passwd != null ) )
    {
      Crypt c = new Crypt();
      pwdwotouch = c.decrypt(passwd, seed);
    }

    return(testProxyConnection(pSup, host, port, username, pwdwotouch));
  }

  /**
   * Any Exception from testConnectionWrapper is logged at debug level only, so a null result just
   * means the direct connection failed.
   */
  public static EndPoint testDirectConnection(NetworkConfiguration pSup)
  {
    EndPoint pOCMEndPoint = null;

    try
    {
      pOCMEndPoint = testConnectionWrapper(pSup);
    } 
    catch (Exception e1) 
    {
      if(sLog.isDebugEnabled())
      {
        sLog.debug("Error in direct connection", e1);
      }
    }
    return pOCMEndPoint;
  }
 
  /**
   * NoSuchMethodError, raised when the NetworkConfiguration class loaded at run time has no
   * testExtendedConnection, switches to testConnection. Exceptions from that fallback propagate
   * unchanged.
   */
  public static EndPoint testConnectionWrapper(NetworkConfiguration pSup)
    throws GCConfigureCCRException, UnknownHostException, SSLPeerUnverifiedException, IOException
  {
    EndPoint epPoint = null;
    try
    {
      epPoint = pSup.testExtendedConnection();
    }
    catch (NoSuchMethodError ne)
    {
      epPoint = pSup.testConnection();
    } 
    catch(ConnectionException ce)
    {
      // Both branches wrap the ConnectionException in a GCConfigureCCRException; only the message
      // separates an invalid end point or repeater from other subtypes.
      if( (ce instanceof InvalidEndPointException) ||
          (ce instanceof InvalidRepeaterException) )
      {
        throw new GCConfigureCCRException("Error while connecting to ccr server: "+ce.getMessage(), ce );
      }
      else
      {
        // Unknown problem
        throw new GCConfigureCCRException("Unknown exception encountered in testExtendedConnection - "+ce.getMessage(),ce );
      }
    }
    return epPoint;
  }

  /**
   * A null or empty host returns null without touching pSup. Otherwise earlier proxy settings are
   * reset first. Port and credentials are set only when given, and credentials need both user and
   * password. Errors are logged and give null; e.g. port "80x" throws NumberFormatException after
   * the host is already set.
   */
  public static EndPoint testProxyConnection(NetworkConfiguration pSup, String host, String port, String user, String passwd) 
  {
    if( sLog.isDebugEnabled() )
    {
      sLog.debug("Inside testProxyConnection with: host=" + host +", port=" + port + ", user=" + user);
    }
   
    if ((host != null) && (host.length() > 0))
    {
      pSup.resetProxyInformation();
      try
      {
        pSup.setProxyHost(host);

        if ((port != null) && (port.length() > 0))
        {
          pSup.setProxyPort(Integer.parseInt(port));
        }
        if ((user != null) && (passwd != null))
        {
          pSup.setProxyCreds(user, passwd.getBytes());
        }

        return( pSup.testProxyConnection());
      } 
      catch (ConnectionException e)
      {
        sLog.error("Connection problem using proxy info from EM Repo: "+e);
      }
      catch(java.net.UnknownHostException e )
      {
        sLog.error("Unexcepted Error while initializing NetworkConfiguration object: "+e);
      }
      catch( InvalidValueException ive)
      {
        sLog.error("Unexcepted Error while initializing NetworkConfiguration object: "+ive);
      }
      catch (NumberFormatException nfe)
      {
        sLog.error("Unexcepted Error while initializing NetworkConfiguration object: "+nfe);
      }
    }
    return(null);
  }
}
