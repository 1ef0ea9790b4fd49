/*
 * Stand-in for OCMRegistrationPrincipal of Oracle Configuration Manager's collector
 * library (emCCR.jar): who OCM is to be registered as; ConfigResponse writes it into the
 * response file that configCCR applies.
 */
package oracle.sysman.ccr.collector.install;

import java.util.Properties;

public abstract class OCMRegistrationPrincipal
{
    /** Adds the registration settings of this principal to a response. */
    abstract void addTo(Properties response);
}
