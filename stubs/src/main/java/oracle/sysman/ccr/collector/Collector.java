/*
 * Stand-in for Collector of Oracle Configuration Manager's collector library
 * (emCCR.jar): the OCM homes bound by the system properties ORACLE_HOME and
 * CCR_CONFIG_HOME, and the connected state kept in the home's state/ccr.state.
 */
package oracle.sysman.ccr.collector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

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

    /** The properties of the OCM home's state file; empty when there is none. */
    public static Properties readState()
    {
        Properties state = new Properties();
        File file = new File(FileSpec.catfile(new String[]{getCCRConfigHome(), "state", STATE_FILE}));
        if (file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                state.load(in);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Unable to read " + file, e);
            }
        }
        return state;
    }
}
