/*
 * Stand-in for AuthenticationKey of Oracle Configuration Manager's collector library
 * (emCCR.jar): the key of the OCM home's registration, of the kind that its
 * configuration's ccr.registration_mode names (anon, email, csi).
 */
package oracle.sysman.ccr.collector.security;

import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.common.Config;

public abstract class AuthenticationKey
{
    private final String mSupportId;

    protected AuthenticationKey(String supportId)
    {
        mSupportId = supportId;
    }

    public static AuthenticationKey instantiate() throws AuthenticationFailure
    {
        Config config = UplinkSystemConfig.getInstance();
        String mode = config.getProperty("ccr.registration_mode");
        String supportId = config.getProperty("ccr.support_id");
        if ("anon".equals(mode))
        {
            return new AnonAuthenticationKey();
        }
        if ("email".equals(mode))
        {
            return new EmailAuthenticationKey(supportId);
        }
        if ("csi".equals(mode) && supportId != null && supportId.length() > 0)
        {
            return new CSIAuthenticationKey(supportId);
        }
        throw new AuthenticationFailure("The OCM home holds no registration (ccr.registration_mode " + mode + ")");
    }

    public boolean holdsUniqueCSI()
    {
        return mSupportId != null && mSupportId.length() > 0;
    }
}
