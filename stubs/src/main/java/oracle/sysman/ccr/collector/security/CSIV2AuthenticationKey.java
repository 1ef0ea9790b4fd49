/*
 * Stand-in for CSIV2AuthenticationKey of Oracle Configuration Manager's collector library
 * (emCCR.jar): the key of a registration by Customer Support Identifier in its second form.
 * The stand-in OCM home makes none (its registration modes are anon, email and csi).
 */
package oracle.sysman.ccr.collector.security;

public class CSIV2AuthenticationKey extends AuthenticationKey
{
    public CSIV2AuthenticationKey(String supportId)
    {
        super(supportId);
    }
}
