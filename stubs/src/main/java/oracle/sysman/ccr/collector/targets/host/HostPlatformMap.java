/*
 * Stand-in for HostPlatformMap of Oracle Configuration Manager's collector library (emCCR.jar):
 * maps a host's ARU platform id and operating system version to the platform version id of
 * that release, from the mapping HostPlatformMap.properties beside this class (keys
 * PLATFORM_ID/OS_VERSION).
 */
package oracle.sysman.ccr.collector.targets.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HostPlatformMap
{
    private static HostPlatformMap sInstance;

    private final Properties mMap = new Properties();

    private HostPlatformMap() throws HostPlatformMappingException
    {
        try (InputStream in = HostPlatformMap.class.getResourceAsStream("HostPlatformMap.properties"))
        {
            if (in == null)
            {
                throw new IOException("HostPlatformMap.properties is missing");
            }
            mMap.load(in);
        }
        catch (IOException e)
        {
            throw new HostPlatformMappingException("Unable to load the host platform mapping: " + e.getMessage(), e);
        }
    }

    public static synchronized HostPlatformMap getInstance() throws HostPlatformMappingException
    {
        if (sInstance == null)
        {
            sInstance = new HostPlatformMap();
        }
        return sInstance;
    }

    /**
     * @param platformId ARU platform id of the host (e.g. 23, Solaris on SPARC 64-bit)
     * @param osName     name of the operating system
     * @param osVersion  its base version (e.g. 5.10 or 10)
     * @param vendor     its vendor
     * @return the platform version id, -1 when the mapping has none for the platform and version
     */
    public Integer getPlatformVersionID(String platformId, String osName, String osVersion, String vendor)
    {
        if (platformId == null || osVersion == null)
        {
            return Integer.valueOf(-1);
        }
        String id = mMap.getProperty(platformId.trim() + "/" + osVersion.trim());
        return Integer.valueOf(id == null ? -1 : Integer.parseInt(id.trim()));
    }
}
