/*
 * Stand-in for Collector of Oracle Configuration Manager's collector library
 * (emCCR.jar): the OCM homes bound by the system properties ORACLE_HOME and
 * CCR_CONFIG_HOME, and the connected state kept in the home's state/ccr.state.
 */
package oracle.sysman.ccr.collector;

import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.util.FileSpec;

public class Collector
{
    public static final String STATE_FILE = "ccr.state";

    private static boolean sDisconnected = true;

    public static String getOracleHome()
    {
        return System.getProperty("ORACLE_HOME");
    }

    public static String getCCRConfigHome()
    {
        return System.getProperty("CCR_CONFIG_HOME");
    }

    public static String getConfigHome()
    {
        return getCCRConfigHome();
    }

    /** Sets the connected state from the OCM home's state. */
    public static void setDisconnected()
    {
        sDisconnected = !"false".equals(readState().getProperty("disconnected"));
    }

    public static boolean isDisconnected()
    {
        return sDisconnected;
    }

    /** The OCM home's state file; empty when there is none. */
    public static Config readState()
    {
        return new Config(new String[]{FileSpec.catfile(new String[]{getCCRConfigHome(), "state", STATE_FILE})});
    }
}
