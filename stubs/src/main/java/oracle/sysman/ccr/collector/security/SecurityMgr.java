/*
 * Stand-in for SecurityMgr of Oracle Configuration Manager's collector library
 * (emCCR.jar): holds the authentication key of the bound OCM home.
 */
package oracle.sysman.ccr.collector.security;

import oracle.sysman.ccr.collector.util.UplinkSystemConfig;

public class SecurityMgr
{
    private static final SecurityMgr sInstance = new SecurityMgr();

    private AuthenticationKey mKey;

    public static SecurityMgr getInstance()
    {
        return sInstance;
    }

    public synchronized void setAuthenticationKey(AuthenticationKey key)
    {
        mKey = key;
    }

    public synchronized AuthenticationKey getAuthenticationKey() throws AuthenticationFailure
    {
        if (mKey == null)
        {
            throw new AuthenticationFailure("No authentication key is loaded");
        }
        return mKey;
    }

    /**
     * The customer organization that the OCM home is registered in, as its configuration
     * names it (ccr.customer_org_id); null when it names none.
     */
    public String getCustomerOrgId()
    {
        return UplinkSystemConfig.getInstance().getProperty("ccr.customer_org_id");
    }
}
