/*
 * Stand-in for AuthenticationFailure of Oracle Configuration Manager's collector
 * library (emCCR.jar): the OCM home's authentication key can't be loaded.
 */
package oracle.sysman.ccr.collector.security;

public class AuthenticationFailure extends Exception
{
    public AuthenticationFailure(String message)
    {
        super(message);
    }
}
