/*
 * Stand-in for MetricResult of Oracle Configuration Manager's collector library (emCCR.jar):
 * the rows that a metric collected.
 */
package oracle.sysman.ccr.collector.fetchlets;

import java.util.Vector;

public class MetricResult
{
    private final Vector<ValueRow> mRows = new Vector<ValueRow>();

    public ValueRow addValueRow()
    {
        ValueRow row = new ValueRow();
        mRows.add(row);
        return row;
    }

    public Vector<ValueRow> getValueRows()
    {
        return mRows;
    }
}
