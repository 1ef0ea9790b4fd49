/*
 * Stand-in for Proxy of Enterprise Manager 12c's patching SDK: the proxy through which
 * the OMS reaches My Oracle Support, as read by ProxyHelper.
 */
package oracle.sysman.emInternalSDK.core.patch.proxy;

public class Proxy extends oracle.sysman.eml.admin.rep.proxy.Proxy
{
    public Proxy(String host, int port, String user, String passwd)
    {
        super(host, port, user, passwd);
    }
}
