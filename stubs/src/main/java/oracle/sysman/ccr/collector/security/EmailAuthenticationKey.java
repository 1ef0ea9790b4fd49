/*
 * Stand-in for EmailAuthenticationKey of Oracle Configuration Manager's collector
 * library (emCCR.jar): the key of a registration by My Oracle Support e-mail.
 */
package oracle.sysman.ccr.collector.security;

public class EmailAuthenticationKey extends AuthenticationKey
{
    public EmailAuthenticationKey(String supportId)
    {
        super(supportId);
    }
}
