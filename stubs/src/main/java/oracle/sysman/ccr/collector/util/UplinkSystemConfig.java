/*
 * Stand-in for UplinkSystemConfig of Oracle Configuration Manager's collector library
 * (emCCR.jar): the OCM configuration of the config home, config/default/collector.properties
 * overridden by config/collector.properties (what configCCR writes).
 */
package oracle.sysman.ccr.collector.util;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.util.FileSpec;

public class UplinkSystemConfig extends Config
{
    private static UplinkSystemConfig sInstance;

    private UplinkSystemConfig()
    {
        super(new String[]{
            FileSpec.catfile(new String[]{Collector.getCCRConfigHome(), "config", "default", "collector.properties"}),
            FileSpec.catfile(new String[]{Collector.getCCRConfigHome(), "config", "collector.properties"})});
    }

    public static synchronized void reload()
    {
        sInstance = new UplinkSystemConfig();
    }

    public static synchronized Config getInstance()
    {
        if (sInstance == null)
        {
            reload();
        }
        return sInstance;
    }
}
