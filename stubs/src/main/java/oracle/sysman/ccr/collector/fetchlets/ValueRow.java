/*
 * Stand-in for ValueRow of Oracle Configuration Manager's collector library (emCCR.jar):
 * one row of a metric's values, by column index; unset columns hold null.
 */
package oracle.sysman.ccr.collector.fetchlets;

import java.util.Vector;

public class ValueRow
{
    private final Vector<String> mValues = new Vector<String>();

    public void setValue(int column, String value)
    {
        if (column >= mValues.size())
        {
            mValues.setSize(column + 1);
        }
        mValues.set(column, value);
    }

    public void setValue(int column, long value)
    {
        setValue(column, Long.toString(value));
    }

    public String getValue(int column)
    {
        return column < mValues.size() ? mValues.get(column) : null;
    }
}
