/*
 * Stand-in for EMSecurityContext of Enterprise Manager's SDK: the called member only,
 * the OMS's credential service.
 */
package oracle.sysman.emSDK.sec.authz;

import oracle.sysman.emSDK.core.sec.credstore.EMCredentialService;

public class EMSecurityContext
{
    private static final EMCredentialService s_credentialService = new EMCredentialService();

    public static EMCredentialService getCredentialService()
    {
        return s_credentialService;
    }
}
