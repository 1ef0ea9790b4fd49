/*
 * Stand-in for CollectionResultList of Oracle Configuration Manager's collector
 * library (emCCR.jar): a target's collection (its metrics' results), the time it was
 * taken, and the upload subdirectory (0..10) of an object name.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import oracle.sysman.ccr.collector.targets.Target;

public class CollectionResultList
{
    public static final int OBJECT_SUBDIRS = 11;

    private static final DateTimeFormatter TS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss xxx");

    final Target mTarget;
    final String mCollectionName;
    final String mMetadataVersion;
    final Map<String, CollectionResult> mResults = new LinkedHashMap<String, CollectionResult>();

    public CollectionResultList(Target target, String collectionName, String metadataVersion)
    {
        mTarget = target;
        mCollectionName = collectionName;
        mMetadataVersion = metadataVersion;
    }

    public void put(String metricName, CollectionResult result)
    {
        mResults.put(metricName, result);
    }

    /** The result of the metric; null when the collection holds none. */
    public CollectionResult get(String metricName)
    {
        return mResults.get(metricName);
    }

    public Target getTargetInstance()
    {
        return mTarget;
    }

    public String getCollectionName()
    {
        return mCollectionName;
    }

    /**
     * When the collection was taken, with the offset of the target's time zone (the JVM's
     * when the target has none): the target's collection timestamp override, read as a time
     * of that zone, or now.
     */
    public String getCollectionTSwTZ()
    {
        ZoneId zone = mTarget.getTimeZone() == null ? ZoneId.systemDefault() : TimeZone.getTimeZone(mTarget.getTimeZone()).toZoneId();
        ZonedDateTime ts = mTarget.getCollectionTimestampOverride() == null ? ZonedDateTime.now(zone)
            : mTarget.getCollectionTimestampOverride().toLocalDateTime().atZone(zone);
        return TS_FORMAT.format(ts);
    }

    /** The base of the collection's file names: target type, target name and collection name. */
    public String getObjectBaseFilename()
    {
        return (mTarget.getType() + "_" + mTarget.getName() + "_" + mCollectionName).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static int getObjectBaseSubDir(String objectName)
    {
        return Math.floorMod(objectName.hashCode(), OBJECT_SUBDIRS);
    }
}
