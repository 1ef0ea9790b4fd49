/*
 * Stand-in for UplinkSystemConfig of Oracle Configuration Manager's collector library
 * (emCCR.jar): the OCM configuration of the config home, config/default/collector.properties
 * overridden by config/collector.properties (what configCCR writes), and the OCM server's
 * endpoint that it names.
 */
package oracle.sysman.ccr.collector.util;

import HTTPClient.ParseException;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.netmgr.EndPointAddr;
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

    /** The OCM server's endpoint (ccr.endpoint); null when the configuration names none. */
    public static EndPointAddr getOCMServiceEndPoint() throws ParseException
    {
        String endpoint = getInstance().getProperty("ccr.endpoint");
        if (endpoint == null || endpoint.trim().length() == 0)
        {
            return null;
        }
        return new EndPointAddr(endpoint.trim());
    }
}
