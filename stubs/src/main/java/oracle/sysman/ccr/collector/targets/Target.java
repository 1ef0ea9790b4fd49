/*
 * Stand-in for Target of Oracle Configuration Manager's collector library (emCCR.jar):
 * a target that collections are made for (name, type, host, time zone, the unique id and
 * additional properties that a harvester gives it, and the time its collection was taken).
 */
package oracle.sysman.ccr.collector.targets;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.xml.sax.SAXException;

public class Target
{
    private final String mName;
    private final String mType;
    private final String mHostName;
    private final String mTimeZone;
    private final String mUniqueId;
    private final Map mAdditionalProperties;
    private Timestamp mCollectionTimestamp;

    /** Declares SAXException as the collector's Target does; the stand-in never throws it. */
    public Target(String name, String type, boolean monitor, String displayName, boolean isLocal,
                  String hostName, String home, Properties properties, boolean isParentHost,
                  String parentHostName, String timeZone, String adrHome)
        throws SAXException
    {
        this(name, type, monitor, displayName, isLocal, hostName, home, properties, isParentHost,
             parentHostName, timeZone, adrHome, null, null);
    }

    public Target(String name, String type, boolean monitor, String displayName, boolean isLocal,
                  String hostName, String home, Properties properties, boolean isParentHost,
                  String parentHostName, String timeZone, String adrHome, String uniqueId,
                  Map additionalProperties)
        throws SAXException
    {
        mName = name;
        mType = type;
        mHostName = hostName;
        mTimeZone = Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone) ? timeZone : null;
        mUniqueId = uniqueId;
        mAdditionalProperties = additionalProperties;
    }

    public String getName()
    {
        return mName;
    }

    public String getTargetName()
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

    /** The id that tells apart targets of one name; null when the harvester gave none. */
    public String getUniqueId()
    {
        return mUniqueId;
    }

    /** The properties that the harvester added (e.g. the old host of an upgrade); may be null. */
    public Map getAdditionalProperties()
    {
        return mAdditionalProperties;
    }

    /** Dates the target's collections at the time given instead of when they are written. */
    public void setCollectionTimestampOverride(Timestamp timestamp)
    {
        mCollectionTimestamp = timestamp;
    }

    /** The time set by setCollectionTimestampOverride; null when none is set. */
    public Timestamp getCollectionTimestampOverride()
    {
        return mCollectionTimestamp;
    }
}
