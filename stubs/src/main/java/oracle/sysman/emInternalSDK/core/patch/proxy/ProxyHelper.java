/*
 * Stand-in for ProxyHelper of Enterprise Manager 12c's patching SDK: the My Oracle
 * Support proxy of a protocol, read from the same repository table as before 12c
 * (oracle.sysman.eml.admin.rep.proxy.Util).
 */
package oracle.sysman.emInternalSDK.core.patch.proxy;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sysman.eml.admin.rep.proxy.Util;

public class ProxyHelper
{
    /** @return the proxy, or null when none is set for the protocol */
    public Proxy fetchMOSProxy(Connection conn, String protocol) throws SQLException
    {
        oracle.sysman.eml.admin.rep.proxy.Proxy p = Util.fetchMetalinkProxy(conn, protocol);
        return p == null ? null : new Proxy(p.getHost(), p.getPort(), p.getProxyUser(), p.getProxyPasswd());
    }
}
