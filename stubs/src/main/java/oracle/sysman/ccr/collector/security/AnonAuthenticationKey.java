/*
 * Stand-in for AnonAuthenticationKey of Oracle Configuration Manager's collector
 * library (emCCR.jar): the key of an anonymous registration.
 */
package oracle.sysman.ccr.collector.security;

public class AnonAuthenticationKey extends AuthenticationKey
{
    public AnonAuthenticationKey()
    {
        super(null);
    }
}
