/*
 * Builds one connection endpoint to the Oracle Configuration Manager content receiver and caches
 * it. The endpoint is made from the configured service address, plus the HTTP proxy settings when
 * a proxy host is configured. releaseConnection disconnects it and empties the cache, so the next
 * ocmEndPoint call builds a fresh one. For pre-11.1 repositories, ocmEndPoint returns null and
 * releaseConnection does nothing. Both methods need GCVersion.init to have succeeded first.
 */
package oracle.sysman.ccr.gcharvester.util;

import HTTPClient.ParseException;

import java.util.Properties;

import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.network.EndPoint;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.netmgr.EndPointAddr;
import oracle.sysman.ccr.netmgr.OCMEndPoint;

import org.apache.log4j.Category;

public class NetworkUtil
{
  private static volatile OCMEndPoint sLiveLinkServer = null;
  private static volatile EndPoint sEndPoint = null;
  private static final Category sLog;

  public static OCMEndPoint ocmEndPoint()
    throws HarvesterException
  {
    if (sLog.isDebugEnabled()) {
      sLog.debug("Inside NetworkUtil.ocmEndPoint");
    }
    if (GCVersion.pre11_1GC()) {
      return null;
    }
    // Double-checked locking. The fields are volatile, so a thread that skips the lock still sees
    // a fully built endpoint.
    if (sLiveLinkServer == null) 
    {
      synchronized (NetworkUtil.class)
      {
        if (sLiveLinkServer == null)
        {
          EndPoint endPoint = null;
          OCMEndPoint ocmEndPoint = null;
          try
          {
            endPoint = new EndPoint(getEndpointAddr(), getProxyProps());
            if (sLog.isDebugEnabled()) {
              sLog.debug("Got EndPoint object");
            }
            ocmEndPoint = new OCMEndPoint(endPoint);
            // Both fields are set only after OCMEndPoint has been built. If construction fails,
            // the cache stays empty and the next call tries again.
            sEndPoint = endPoint;
            sLiveLinkServer = ocmEndPoint;
          }
          catch (HarvesterException hex)
          {
            // Rethrown unchanged, so that the specific messages from getEndpointAddr are not
            // replaced by the generic wrapper below.
            throw hex;
          }
          catch (Throwable e)
          {
            HarvesterUtil.logErrorMessage(sLog, e, "Connection to the endpoint refused. Harvester collection and upload failed.");
            throw new HarvesterException("Unable to connect to Oracle Configuration Manager content receiver", e);
          }
        }
      }
    }
    return sLiveLinkServer;
  }

  public static void releaseConnection()
  {
    if (GCVersion.pre11_1GC()) {
      return;
    }
    if (sEndPoint != null)
    {
      // Disconnects before the reference is dropped, so the link is closed rather than just
      // forgotten.
      sEndPoint.disconnect();
      sEndPoint = null;
    }
    // Cleared even when no EndPoint was held, which forces the next ocmEndPoint call to rebuild.
    sLiveLinkServer = null;
  }

  private static EndPointAddr getEndpointAddr()
    throws HarvesterException
  {
    try
    {
      EndPointAddr endPointAddr = UplinkSystemConfig.getOCMServiceEndPoint();

      // A null address is treated as an error, not passed on to EndPoint.
      if (endPointAddr == null)
      {
        sLog.error("Oracle Configuration Manager endpoint unknown");
        throw new HarvesterException("Oracle Configuration Manager endpoint unknown");
      }
      if (sLog.isDebugEnabled()) {
        sLog.debug("EndPointAddr: " + endPointAddr);
      }
      return endPointAddr;
    }
    catch (ParseException e)
    {
      HarvesterUtil.logErrorMessage(sLog, e, "Invalid Oracle Configuration Manager endpoint");
      throw new HarvesterException("Invalid Oracle Configuration Manager endpoint.", e);
    }
  }

  private static Properties getProxyProps()
  {
    Properties props = new Properties();

    Config coreCfg = UplinkSystemConfig.getInstance();
    String httpProxyHost = coreCfg.getProperty("http.proxyHost");
    String httpProxyPort = coreCfg.getProperty("http.proxyPort");

    if (sLog.isDebugEnabled())
    {
      sLog.debug("Proxy Host: " + httpProxyHost);
      sLog.debug("Proxy Port: " + httpProxyPort);
    }

    // The port is copied only when a host is set, so a port on its own is ignored. With no host,
    // empty Properties are returned.
    if (httpProxyHost != null)
    {
      props.setProperty("http.proxyHost", httpProxyHost);
      if (httpProxyPort != null) {
        props.setProperty("http.proxyPort", httpProxyPort);
      }
    }
    return props;
  }

  static
  {
    sLog = Category.getInstance(NetworkUtil.class.getName());
  }
}
