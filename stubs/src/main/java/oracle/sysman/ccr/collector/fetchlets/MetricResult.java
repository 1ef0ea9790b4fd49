/*
 * Stand-in for MetricResult of Oracle Configuration Manager's collector library (emCCR.jar):
 * the rows that a metric collected; none (null) until a row is added.
 */
package oracle.sysman.ccr.collector.fetchlets;

import java.util.Vector;

public class MetricResult
{
    private Vector<ValueRow> mRows;

    public ValueRow addValueRow()
    {
        if (mRows == null)
        {
            mRows = new Vector<ValueRow>();
        }
        ValueRow row = new ValueRow();
        mRows.add(row);
        return row;
    }

    /** The rows; null when the metric collected none. */
    public Vector<ValueRow> getValueRows()
    {
        return mRows;
    }

    public void setValueRows(Vector<ValueRow> rows)
    {
        mRows = rows;
    }
}
