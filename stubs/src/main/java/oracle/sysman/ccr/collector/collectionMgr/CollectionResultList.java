/*
 * Stand-in for CollectionResultList of Oracle Configuration Manager's collector
 * library (emCCR.jar): the upload subdirectory (0..10) of an object name.
 */
package oracle.sysman.ccr.collector.collectionMgr;

public class CollectionResultList
{
    public static final int OBJECT_SUBDIRS = 11;

    public static int getObjectBaseSubDir(String objectName)
    {
        return Math.floorMod(objectName.hashCode(), OBJECT_SUBDIRS);
    }
}
