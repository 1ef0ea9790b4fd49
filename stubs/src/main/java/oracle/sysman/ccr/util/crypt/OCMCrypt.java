/*
 * Stand-in for OCMCrypt of Oracle Configuration Manager's collector library (emCCR.jar):
 * opens the passwords of the OCM configuration with Crypt's cipher, keyed by the
 * ccr.proxypswd.seed.v2 seed when the configuration has one, else by ccr.proxypswd.seed.
 */
package oracle.sysman.ccr.util.crypt;

import java.security.GeneralSecurityException;

public class OCMCrypt
{
    public String decrypt(String text, String seed, String seedV2) throws GeneralSecurityException
    {
        String key = (seedV2 != null && seedV2.length() > 0) ? seedV2 : seed;
        if (text == null || key == null)
        {
            throw new GeneralSecurityException("No sealed text or seed");
        }
        try
        {
            return Crypt.open(text, key);
        }
        catch (IllegalArgumentException e)
        {
            throw new GeneralSecurityException("Not a sealed text", e);
        }
    }
}
