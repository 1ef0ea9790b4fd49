/*
 * Stand-in for GCContextList of Oracle Configuration Manager's collector library
 * (emCCR.jar): the contexts that a harvested target's collections are made for, and the
 * one that is current.
 */
package oracle.sysman.ccr.collector.gcontext;

import java.util.List;

public class GCContextList
{
    private final List mList;
    private GCContext mCurrent;

    public GCContextList(List list)
    {
        mList = list;
        mCurrent = list.isEmpty() ? null : (GCContext) list.get(0);
    }

    public List gcContextList()
    {
        return mList;
    }

    public void setCurrentGCContext(GCContext context)
    {
        mCurrent = context;
    }

    public GCContext getCurrentGCContext()
    {
        return mCurrent;
    }
}
