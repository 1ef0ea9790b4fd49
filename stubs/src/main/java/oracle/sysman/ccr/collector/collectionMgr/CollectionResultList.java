/*
 * Stand-in for CollectionResultList of Oracle Configuration Manager's collector
 * library (emCCR.jar): a target's collection (its metrics' results), and the upload
 * subdirectory (0..10) of an object name.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sysman.ccr.collector.targets.Target;

public class CollectionResultList
{
    public static final int OBJECT_SUBDIRS = 11;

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

    public static int getObjectBaseSubDir(String objectName)
    {
        return Math.floorMod(objectName.hashCode(), OBJECT_SUBDIRS);
    }
}
