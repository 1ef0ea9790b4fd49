/*
 * Stand-in for Target of Oracle Configuration Manager's collector library (emCCR.jar):
 * a target that collections are made for (name, type, host, time zone).
 */
package oracle.sysman.ccr.collector.targets;

import java.util.Arrays;
import java.util.Properties;
import java.util.TimeZone;

import org.xml.sax.SAXException;

public class Target
{
    private final String mName;
    private final String mType;
    private final String mHostName;
    private final String mTimeZone;

    /** Declares SAXException as the collector's Target does; the stand-in never throws it. */
    public Target(String name, String type, boolean monitor, String displayName, boolean isLocal,
                  String hostName, String home, Properties properties, boolean isParentHost,
                  String parentHostName, String timeZone, String adrHome)
        throws SAXException
    {
        mName = name;
        mType = type;
        mHostName = hostName;
        mTimeZone = Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone) ? timeZone : null;
    }

    public String getName()
    {
        return mName;
    }

    public String getType()
    {
        return mType;
    }

    public String getHostName()
    {
        return mHostName;
    }

    /** The target's time zone; null when the one given is not a known time zone. */
    public String getTimeZone()
    {
        return mTimeZone;
    }
}
