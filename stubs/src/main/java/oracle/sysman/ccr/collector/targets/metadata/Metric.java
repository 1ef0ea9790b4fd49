/*
 * Stand-in for Metric of Oracle Configuration Manager's collector library (emCCR.jar):
 * a metric of a target type's metadata: its name, its table, whether it is collected
 * incrementally and whether Grid Control harvests it.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.util.Vector;

public class Metric
{
    private final String mName;
    private final boolean mIncremental;
    private final boolean mApplicableForGC;
    private final TableDescriptor mTable;

    public Metric(boolean incremental, TableDescriptor table)
    {
        this(null, incremental, true, table);
    }

    public Metric(String name, boolean incremental, boolean applicableForGC, TableDescriptor table)
    {
        mName = name;
        mIncremental = incremental;
        mApplicableForGC = applicableForGC;
        mTable = table;
    }

    public String getMetricId()
    {
        return mName;
    }

    public boolean isIncremental()
    {
        return mIncremental;
    }

    public boolean isApplicableForGC()
    {
        return mApplicableForGC;
    }

    public TableDescriptor getTblDesc()
    {
        return mTable;
    }

    /**
     * The index of the metric's column of this name, -1 when it has none. Names match
     * whatever their case and underscores ("PlatformVersionId" is "platform_version_id").
     */
    public int findColumnId(String columnName)
    {
        Vector<ColumnDescriptor> columns = mTable.getColDescs();
        for (int i = 0; i < columns.size(); i++)
        {
            if (key(columns.get(i).getColumnName()).equals(key(columnName)))
            {
                return i;
            }
        }
        return -1;
    }

    private static String key(String columnName)
    {
        return columnName.replace("_", "").toLowerCase();
    }
}
