package oracle.sysman.ccr.gcharvester;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sysman.ccr.collector.install.AnonymousRegistrationPrincipal;
import oracle.sysman.ccr.collector.install.ConfigResponse;
import oracle.sysman.ccr.collector.install.NetworkConfiguration;
import oracle.sysman.ccr.collector.install.OCMRegistrationPrincipal;
import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.ccr.gcharvester.util.IProxyAdaptor;
import oracle.sysman.ccr.gcharvester.util.OCMConfigureUtil;
import oracle.sysman.ccr.gcharvester.util.ProxyData;
import oracle.sysman.ccr.netmgr.EndPoint;
import oracle.sysman.eml.ecm.patch.repaccess.TargetsSql;

import org.apache.log4j.Category;

/**
 * This class provides the necessary apis to configure CCR for EM GC Harvester
 * collections.
 */
public class GCConfigureCCR 
{
  private static final Category sLog = Category.getInstance(GCConfigureCCR.class.getName());

  private static final String HTTP  = "http"; //$NON-NLS-1$
  private static final String HTTPS = "https"; //$NON-NLS-1$

  /**
   * Configures the collectors to collect data for GC. Use this API if the
   * registration credentials from metalink are not available. Registration
   * may partially/fully fail in this case depending how we are able to connect to
   * internet/metalink.
   * 
   * @param emRepConn
   * @throws GCConfigureCCRException
   */
  public static void configCCR(Connection emRepConn)
    throws GCConfigureCCRException
  {
    configCCR(emRepConn,
              false,
              null);
  }

  /**
   * Configures the collectors to collect data for GC. If pForceCCRRegistration
   * is set to true, valid metalink credentials must be provided; they are used
   * for the registration and the EM proxy is not used for the connection.
   * 
   * @param pEmRepConn
   * @param pForceCCRRegistration If set to true, register with the given metalink
   * credentials and do not use EM proxy for connection.
   * @param pMetalinkCreds An array containing user/passwd as the first and second elements,
   * eg, new String[] {"user","passwd"}. Both must be non-blank when pForceCCRRegistration
   * is true; ignored otherwise.
   * @throws GCConfigureCCRException
   */
  public static void configCCR(Connection pEmRepConn, 
                               boolean    pForceCCRRegistration, 
                               String[]   pMetalinkCreds)
    throws GCConfigureCCRException
  {
    // Stays true unless registration is forced, in which case the EM proxy is never tried for the
    // connection.
    boolean      useEMProxyConnection = true;

    // If forceCCRRegistration is set to true, the metalink credentials must be valid
    // and the EM Proxy info is not used while the connection is made with CCR
    if (pForceCCRRegistration)
    {
      // A null array, fewer than two elements, or a null or whitespace-only user or password is
      // rejected before any file or network work starts.
      if (   pMetalinkCreds == null
          || pMetalinkCreds.length < 2 
          || pMetalinkCreds[0] == null 
          || pMetalinkCreds[0].trim().length() <= 0
          || pMetalinkCreds[1] == null 
          || pMetalinkCreds[1].trim().length() <= 0
         )
      {
        throw new GCConfigureCCRException("Invalid Metalink Credentials provided"); //$NON-NLS-1$
      }//if
        
      useEMProxyConnection = false;
    }//if

    String configCCRFile = OCMConfigureUtil.getConfigCCRFile();

    // Checked first, so a missing script fails fast without reloading configuration or probing the
    // network.
    if(!(new File(configCCRFile).exists()))
      throw new GCConfigureCCRException("File "+configCCRFile +" is not present. Either CCR is not installed "+
                                        "or it has not been configured."); 
    // Declared outside the try so the finally block can release whatever was set up; null means
    // that step was never reached.
    String   responseFile = null;
    EndPoint cpEndPoint    = null;

    try
    {
      /*
       * Reload the UplinkSystemConfig bean so that the newly installed data is
       * picked up
       */
      UplinkSystemConfig.reload();
      // Runs after the reload so it starts from the freshly loaded configuration.
      ConfigResponse.init();

      // Check for available network conns.
      NetworkConfiguration 
        netConfig = new NetworkConfiguration();

      // The endpoint must exist first because both principal paths register against it.
      cpEndPoint = checkNetworkConnection(pEmRepConn, 
                                          netConfig,
                                          useEMProxyConnection);

      // Create the OCM Registration Principal
      OCMRegistrationPrincipal prin = null;
      
      if (!pForceCCRRegistration)
      {        
        prin = createOCMPrincipal(pEmRepConn,
                                  cpEndPoint
                                 );
      }
      else // This is only when the metalink credentials are provided by customers.
      {
        prin = OCMConfigureUtil.createOCMPrincipal(cpEndPoint,
                                                  pMetalinkCreds[0],
                                                  pMetalinkCreds[1], 
                                                  false //do NOT use EM proxy 
                                                  );
      }//else

      // Only the forced branch can yield null here, because the non-forced helper always falls
      // back to an anonymous principal.
      if (prin == null)
      {
        throw new GCConfigureCCRException("Registration to CCR Server failed"); //$NON-NLS-1$
      }//if

      // Assigned before the file is written, so the finally block deletes it even if writing or
      // the script fails partway.
      responseFile = OCMConfigureUtil.getResponseFile();

      // Create the response file
      OCMConfigureUtil.createResponseFile(netConfig,
                                          prin,
                                          responseFile);
      

      // Run the configCCR script and configure.
      OCMConfigureUtil.execConfigCCR(configCCRFile,
                                     responseFile);
    }
    finally
    {
      // Runs on success and on failure, so the endpoint is never left connected and the response
      // file never left on disk.
      if (cpEndPoint != null)
        cpEndPoint.disconnect();

      if (responseFile != null)
        OCMConfigureUtil.deleteResponseFile(responseFile);

    }//finally

  }//configCCR()

  /**
   * Fetches the metalink credentials stored in the EM repository.
   * 
   * @param pEmRepoConn
   * @return metalink credentials of the user, or null if they could not be read. 
   */
  public static String[] getEMMetalinkCredentials(Connection pEmRepoConn)
  {
    // Stays null when the query throws, and callers treat null as "no stored credentials".
    String[] metalinkUserPassNew = null;

    try
    {
      // Fetch information from EM Repository. Collector will use the Metalink
      // credentials entered in the EM Repository.
      metalinkUserPassNew = TargetsSql.getMetalinkCredentials(pEmRepoConn);
    }
    catch (SQLException se)
    {
      sLog.error("Error while getting the Metalink credential from EM Repository: " + se); //$NON-NLS-1$
    }//catch

    return metalinkUserPassNew;
  }//getEMMetalinkCredentials()

  /**
   * Checks for successful connection with CCR
   * 
   * @param pRepCon
   * @param pNetConfig
   * @return endpoint used to configure CCR
   */
  private static EndPoint checkNetworkConnection(Connection           pRepCon, 
                                                 NetworkConfiguration pNetConfig,
                                                 boolean              useEMProxyConnection)
    throws GCConfigureCCRException
  {
    // Order is direct connection, then proxy settings already in CCR, then EM proxy only when
    // allowed; the first non-null endpoint wins.
    EndPoint tmpEP = null;
    // See if a direct connection is possible
    if ((tmpEP = OCMConfigureUtil.testDirectConnection(pNetConfig)) == null)
    {
      if ((tmpEP = OCMConfigureUtil.proxyFromCCR(pNetConfig)) == null)
      {
        if (useEMProxyConnection)
        {  
          // Try with metalink proxy information.
          tmpEP = proxyFromEM(pNetConfig,
                              pRepCon);
        }//if
        
        // Null here means both earlier attempts failed and the EM proxy was either skipped for
        // forced registration or also failed.
        if (tmpEP == null)
        {
          throw new GCConfigureCCRException(
                  "Unable to make a direct connection and Connection failed with Metalink Proxy information."); //$NON-NLS-1$
        }//if        
      }//if
    }//if

    return tmpEP;
  }//checkNetworkConnection()

  /**
   * Tries following sources (in order)to create OCM Collector Principal either
   * from an existing registration or new registration using email or anonymous
   * <p>
   * First EM Repository (EM)<br>
   * Then existing uplink config dat file (CCR)<br>
   * Anymous registration fallback
   * 
   * @param pEmRepoConn
   * @return OCMRegistrationPrincipal
   */
  private static OCMRegistrationPrincipal createOCMPrincipal(Connection pEmRepoConn,
                                                             EndPoint   pCPEndPoint)
    throws GCConfigureCCRException
  {
    OCMRegistrationPrincipal prin = null;
    // A null or short array leaves user and password null; they are still passed to the later
    // attempt.
    String[]                 networkCreds      = getEMMetalinkCredentials(pEmRepoConn);
    String                   metalinkUserNew   = null;
    String                   metalinkPassNew   = null;

    if (networkCreds != null)
    {
      // Arrays with fewer than two elements are ignored rather than treated as an error.
      if (networkCreds.length >= 2)
      {
        metalinkUserNew = networkCreds[0];
        metalinkPassNew = networkCreds[1];

        // Try to create OCM Principal
        prin            = OCMConfigureUtil.createOCMPrincipal(pCPEndPoint,
                                                              metalinkUserNew,
                                                              metalinkPassNew, 
                                                              false
                                                              );

      }//if

    }//if

    // This method never returns null: each failed source falls through to the next, ending with
    // anonymous registration.
    if (prin == null)
    {
      // Using possibly already existing reg
      prin = OCMConfigureUtil.createOCMPrincipalFromCCR(pCPEndPoint);

      // Second credential attempt, now with the EM proxy flag set; user and password may still be
      // null here.
      if (prin == null)
      {
        // try with metalink. probably the proxy info wasn't specific enough in this case

        prin = OCMConfigureUtil.createOCMPrincipal(pCPEndPoint,
                                                  metalinkUserNew,
                                                  metalinkPassNew, 
                                                  true
                                                  ); //  Try with metalink proxy info.

        // Anonymous registration needs no credentials, so it always succeeds as the last fallback.
        if (prin == null)
        {
          // Use anonymouse reg as a last resort
          prin = new AnonymousRegistrationPrincipal();
        }//if        
      }//if
    }//if

    return prin;
  }//createOCMPrincipal()

  /*
   * Tries both https and http types to connect.
   */
  private static EndPoint proxyFromEM(NetworkConfiguration pNetWorkConf,
                                      Connection           pEmRepoConn)
  {
    // First try with https.
    EndPoint tmpEP = proxyFromEM(pNetWorkConf,
                                pEmRepoConn,
                                HTTPS);
    
    // http is tried only when https yields no tested endpoint, including when https proxy data is
    // absent or its query failed.
    if (tmpEP == null)
    { // Retry attempt using http type.
      tmpEP = proxyFromEM(pNetWorkConf,
                          pEmRepoConn,
                          HTTP);
    }
    
    return tmpEP;    
  }//proxyFromEM()

  /**
   * 
   * @param pProtocol This is the emca proxy type (ie, "https" or "http")
   * @return the tested end point, or null if no usable EM proxy info is available
   */
  private static EndPoint proxyFromEM(NetworkConfiguration pNetWorkConf,
                                      Connection           pEmRepoConn,
                                      String               pProtocol)
  {
    if (sLog.isDebugEnabled())
    {      
      sLog.debug("Inside proxyFromEM with protocol: " + pProtocol); //$NON-NLS-1$
    }//if

    String host        = null;
    // The -1 is never used: every path that skips assigning the port returns null first.
    int    port        = -1;
    String proxyUser   = null;
    String proxyPasswd = null;

    try
    {
      /*
       * Try using EM proxy info if EM proxy adaptor is available
       */
      IProxyAdaptor proxyAd = HarvesterUtil.getProxyAdaptor();

      if (proxyAd != null)
      {
        ProxyData pData = proxyAd.getEMProxyData(pEmRepoConn,
                                                 pProtocol);

        // Missing data for one protocol is not an error; returning null lets the caller try the
        // other protocol.
        if (pData == null)
        {
          if (sLog.isDebugEnabled())
          {          
            sLog.debug("Proxy info not available in the EM Repository for protocol " + pProtocol); //$NON-NLS-1$
          }//if
          
          return null;
        }//if

        host        = pData.getHost();
        port        = pData.getPort();
        proxyUser   = pData.getProxyUser();
        proxyPasswd = pData.getProxyPasswd();
      }
      else
      {
        /*
         * If EM proxy adaptor is not available, return null
         */
        return null;
      }//else
    }
    catch (SQLException se)
    {
      sLog.error("SQL error while querying the proxy info from EM Repository: " + se); //$NON-NLS-1$
      // Returning null instead of throwing keeps the http retry and the caller's own error message
      // in play.
      return null;
    }//catch

    // Test the end point obtained from EM
    return OCMConfigureUtil.testProxyConnection(pNetWorkConf,
                                                host,
                                                port + "", //$NON-NLS-1$
                                                proxyUser,
                                                proxyPasswd);
  }//proxyFromEM()
}//GCConfigureCCR
