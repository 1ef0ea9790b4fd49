/*
 * Stand-in for CSIAuthenticationKey of Oracle Configuration Manager's collector
 * library (emCCR.jar): the key of a registration by Customer Support Identifier.
 */
package oracle.sysman.ccr.collector.security;

public class CSIAuthenticationKey extends AuthenticationKey
{
    public CSIAuthenticationKey(String supportId)
    {
        super(supportId);
    }
}
