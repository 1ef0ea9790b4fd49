/*
 * Stand-in for MetaLinkEmailPrincipal of Oracle Configuration Manager's collector library
 * (emCCR.jar): a registration by a My Oracle Support user whom the OCM server signed in;
 * the token that the server handed out becomes the registration's cipher text
 * (ccr.registration_ct). The password is not written anywhere.
 */
package oracle.sysman.ccr.collector.install;

import java.util.Properties;

public class MetaLinkEmailPrincipal extends OCMRegistrationPrincipal
{
    private final String mEmail;
    private final String mUserToken;

    public MetaLinkEmailPrincipal(String email, byte[] password, String userToken)
    {
        mEmail = email;
        mUserToken = userToken;
    }

    void addTo(Properties response)
    {
        response.setProperty("ccr.registration_mode", "email");
        response.setProperty("ccr.metalink_email.address", mEmail);
        response.setProperty("ccr.registration_ct", mUserToken);
    }
}
