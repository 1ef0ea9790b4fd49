/*
 * Stand-in for AnonymousMailRegistrationPrincipal of Oracle Configuration Manager's
 * collector library (emCCR.jar): an anonymous registration that keeps an e-mail address
 * (the user could not be signed in).
 */
package oracle.sysman.ccr.collector.install;

import java.util.Properties;

public class AnonymousMailRegistrationPrincipal extends OCMRegistrationPrincipal
{
    private final String mEmail;

    public AnonymousMailRegistrationPrincipal(String email)
    {
        mEmail = email;
    }

    void addTo(Properties response)
    {
        response.setProperty("ccr.registration_mode", "anon");
        response.setProperty("ccr.metalink_email.address", mEmail);
    }
}
