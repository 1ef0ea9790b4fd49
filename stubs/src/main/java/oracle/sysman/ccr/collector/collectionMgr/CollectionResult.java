/*
 * Stand-in for CollectionResult of Oracle Configuration Manager's collector library
 * (emCCR.jar): what one metric collected, with the metric's table.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.targets.metadata.TableDescriptor;

public class CollectionResult
{
    final String mMetricName;
    final boolean mIncremental;
    final boolean mProblems;
    final TableDescriptor mTable;
    final MetricResult mResult;

    public CollectionResult(String metricName, boolean incremental, boolean problems,
                            TableDescriptor table, MetricResult result)
    {
        mMetricName = metricName;
        mIncremental = incremental;
        mProblems = problems;
        mTable = table;
        mResult = result;
    }
}
