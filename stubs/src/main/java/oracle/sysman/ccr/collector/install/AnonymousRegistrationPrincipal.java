/*
 * Stand-in for AnonymousRegistrationPrincipal of Oracle Configuration Manager's collector
 * library (emCCR.jar): an anonymous registration, with no e-mail address.
 */
package oracle.sysman.ccr.collector.install;

import java.util.Properties;

public class AnonymousRegistrationPrincipal extends OCMRegistrationPrincipal
{
    void addTo(Properties response)
    {
        response.setProperty("ccr.registration_mode", "anon");
    }
}
