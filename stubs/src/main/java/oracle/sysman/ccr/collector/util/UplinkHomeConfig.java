/*
 * Stand-in for UplinkHomeConfig of Oracle Configuration Manager's collector library
 * (emCCR.jar): the configuration shipped with the OCM install (ORACLE_HOME/ccr/config/default).
 */
package oracle.sysman.ccr.collector.util;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.util.FileSpec;

public class UplinkHomeConfig extends Config
{
    private static UplinkHomeConfig sInstance;

    private UplinkHomeConfig()
    {
        super(new String[]{FileSpec.catfile(new String[]{Collector.getOracleHome(), "ccr", "config", "default", "collector.properties"})});
    }

    public static synchronized void reload()
    {
        sInstance = new UplinkHomeConfig();
    }
}
