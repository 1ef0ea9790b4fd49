/*
 * Stand-in for Metric of Oracle Configuration Manager's collector library (emCCR.jar):
 * a metric of a target type's metadata: its table and whether it is collected incrementally.
 */
package oracle.sysman.ccr.collector.targets.metadata;

public class Metric
{
    private final boolean mIncremental;
    private final TableDescriptor mTable;

    public Metric(boolean incremental, TableDescriptor table)
    {
        mIncremental = incremental;
        mTable = table;
    }

    public boolean isIncremental()
    {
        return mIncremental;
    }

    public TableDescriptor getTblDesc()
    {
        return mTable;
    }
}
