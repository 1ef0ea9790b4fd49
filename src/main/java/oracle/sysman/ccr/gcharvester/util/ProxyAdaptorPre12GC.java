/*
 * Fetches the MetaLink proxy for a protocol through the static Util.fetchMetalinkProxy over a JDBC
 * connection. The result is copied into a ProxyData, or null is returned when none exists.
 */
package oracle.sysman.ccr.gcharvester.util;

import java.sql.Connection;
import java.sql.SQLException;

public class ProxyAdaptorPre12GC implements IProxyAdaptor
{

  public ProxyAdaptorPre12GC()
  {
    super();
  }

  public ProxyData getEMProxyData(Connection con, String protocol) throws SQLException
  {
    oracle.sysman.eml.admin.rep.proxy.Proxy lProxyInfo =
      oracle.sysman.eml.admin.rep.proxy.Util.fetchMetalinkProxy(con, protocol);
    if (lProxyInfo == null)
    {
      return null;
    }
    else
    {
      return(new ProxyData(lProxyInfo.getHost(), 
                           lProxyInfo.getPort(),
                           lProxyInfo.getProxyUser(),
                           lProxyInfo.getProxyPasswd() ));
      }
  }
}
