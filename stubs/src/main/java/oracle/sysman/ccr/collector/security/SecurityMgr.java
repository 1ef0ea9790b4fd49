/*
 * Stand-in for SecurityMgr of Oracle Configuration Manager's collector library
 * (emCCR.jar): holds the authentication key of the bound OCM home.
 */
package oracle.sysman.ccr.collector.security;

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
}
