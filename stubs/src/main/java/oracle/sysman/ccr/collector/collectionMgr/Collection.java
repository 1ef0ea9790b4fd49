/*
 * Stand-in for Collection of Oracle Configuration Manager's collector library (emCCR.jar):
 * a default collection of a target type (see CollectionList): its name, its metrics and
 * whether Grid Control harvests it.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.util.Vector;

public class Collection
{
    private final String mName;
    private final boolean mApplicableForGC;
    private final Vector<String> mMetrics;

    Collection(String name, boolean applicableForGC, Vector<String> metrics)
    {
        mName = name;
        mApplicableForGC = applicableForGC;
        mMetrics = metrics;
    }

    public String getCollectionName()
    {
        return mName;
    }

    /** The names of the collection's metrics. */
    public Vector<String> getMetrics()
    {
        return mMetrics;
    }

    public boolean isApplicableForGC()
    {
        return mApplicableForGC;
    }
}
