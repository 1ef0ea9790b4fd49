package oracle.sysman.ccr.collector.collectionMgr;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;

/** The rows that a fetcher handed to the collector, for the tests. */
public class CollectionResults
{
    /**
     * Placed in the collectionMgr package, where the mResult field is read directly.
     */
    public static MetricResult rows(CollectionResult result)
    {
        return result.mResult;
    }
}
