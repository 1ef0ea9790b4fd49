/*
 * Stand-in for TableDescriptor of Oracle Configuration Manager's collector library
 * (emCCR.jar): a metric's table, its name and its columns in order.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.util.Vector;

public class TableDescriptor
{
    private final String mName;
    private final Vector<ColumnDescriptor> mColumns = new Vector<ColumnDescriptor>();

    public TableDescriptor(String[] columnNames)
    {
        this(null, columnNames);
    }

    public TableDescriptor(String name, String[] columnNames)
    {
        mName = name;
        for (int i = 0; i < columnNames.length; i++)
        {
            mColumns.add(new ColumnDescriptor(columnNames[i]));
        }
    }

    /** The table's name; null when it has none. */
    public String getTableName()
    {
        return mName;
    }

    public Vector<ColumnDescriptor> getColDescs()
    {
        return mColumns;
    }
}
