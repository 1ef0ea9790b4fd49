/*
 * Stand-in for PatchHelperFactory of Enterprise Manager 12c's patching SDK: the called
 * member only.
 */
package oracle.sysman.emInternalSDK.core.patch;

import oracle.sysman.emInternalSDK.core.patch.proxy.ProxyHelper;

public class PatchHelperFactory
{
    public static ProxyHelper getProxyHelper()
    {
        return new ProxyHelper();
    }
}
