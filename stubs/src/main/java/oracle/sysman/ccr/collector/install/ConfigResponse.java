/*
 * Stand-in for ConfigResponse of Oracle Configuration Manager's collector library
 * (emCCR.jar): writes the response file that `configCCR -R` applies, as the configuration
 * settings it holds (registration mode, e-mail, registration cipher text, proxy). A proxy
 * password is written sealed with Crypt under a new seed (ccr.proxypswd.seed), as the
 * collector keeps it; the clear password is written nowhere.
 */
package oracle.sysman.ccr.collector.install;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

import oracle.sysman.ccr.util.crypt.Crypt;

public class ConfigResponse
{
    private static final SecureRandom sRandom = new SecureRandom();

    /** Nothing to prepare in the stand-in: its response is a plain properties file. */
    public static void init()
    {
    }

    public static void createResponseFile(String file, NetworkConfiguration network, OCMRegistrationPrincipal principal)
        throws IOException
    {
        Properties response = new Properties();
        principal.addTo(response);
        if (network.getProxyHost() != null)
        {
            response.setProperty("http.proxyHost", network.getProxyHost());
            response.setProperty("http.proxyPort", String.valueOf(network.getProxyPort()));
            if (network.getProxyUser() != null)
            {
                byte[] seed = new byte[16];
                sRandom.nextBytes(seed);
                String seedText = HexFormat.of().formatHex(seed);
                response.setProperty("http.proxyUser", network.getProxyUser());
                response.setProperty("ccr.proxypswd.seed", seedText);
                response.setProperty("http.proxyPassword",
                                     new Crypt().encrypt(new String(network.getProxyPassword(), StandardCharsets.UTF_8), seedText));
            }
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            response.store(out, "OCM response file, for configCCR -R");
        }
    }
}
