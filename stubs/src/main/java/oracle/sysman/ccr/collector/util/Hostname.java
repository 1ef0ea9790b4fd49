/*
 * Stand-in for Hostname of Oracle Configuration Manager's collector library (emCCR.jar):
 * the name of the host that the collector runs on.
 */
package oracle.sysman.ccr.collector.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Hostname
{
    /** The fully qualified name of this host; "localhost" when it has none. */
    public static String getHostname()
    {
        try
        {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }
}
