/*
 * Stand-in for ColumnDescriptor of Oracle Configuration Manager's collector library
 * (emCCR.jar): a column of a metric's table.
 */
package oracle.sysman.ccr.collector.targets.metadata;

public class ColumnDescriptor
{
    private final String mName;

    public ColumnDescriptor(String name)
    {
        mName = name;
    }

    public String getColumnName()
    {
        return mName;
    }
}
