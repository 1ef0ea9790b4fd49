/*
 * Stand-in for TableDescriptor of Oracle Configuration Manager's collector library
 * (emCCR.jar): the columns of a metric's table, in order.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.util.Vector;

public class TableDescriptor
{
    private final Vector<ColumnDescriptor> mColumns = new Vector<ColumnDescriptor>();

    public TableDescriptor(String[] columnNames)
    {
        for (int i = 0; i < columnNames.length; i++)
        {
            mColumns.add(new ColumnDescriptor(columnNames[i]));
        }
    }

    public Vector<ColumnDescriptor> getColDescs()
    {
        return mColumns;
    }
}
