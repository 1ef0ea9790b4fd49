/*
 * Looks up a proxy for a protocol through the shared ProxyHelper over a JDBC connection and copies
 * it into a ProxyData. Null means no proxy was found.
 */
package oracle.sysman.ccr.gcharvester.util;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sysman.emInternalSDK.core.patch.PatchHelperFactory;
import oracle.sysman.emInternalSDK.core.patch.proxy.Proxy;
import oracle.sysman.emInternalSDK.core.patch.proxy.ProxyHelper;

public class ProxyAdaptor12GC implements IProxyAdaptor
{

  /**
   * Obtained once when the class loads and shared by all instances.
   */
  private static final ProxyHelper proxyHelper = PatchHelperFactory.getProxyHelper();

  public ProxyAdaptor12GC()
  {
    super();
  }

  public ProxyData getEMProxyData(Connection conn, String protocol) throws SQLException
  {
    Proxy proxyInfo = null;
    // The fetched proxy is assigned inside the condition, so the else branch copies its host,
    // port, user and password.
    if ((proxyInfo = ProxyAdaptor12GC.proxyHelper.fetchMOSProxy(conn, protocol)) == null)
    {
      return null;
    }
    else
    {
      return(new ProxyData(proxyInfo.getHost(),
                           proxyInfo.getPort(),
                           proxyInfo.getProxyUser(),
                           proxyInfo.getProxyPasswd() ));
    }
  }
}
