/*
 * Stand-in for GCContextManager of Oracle Configuration Manager's collector library
 * (emCCR.jar): the context list of the collection that a harvester is making now.
 */
package oracle.sysman.ccr.collector.gcontext;

public class GCContextManager
{
    private static volatile GCContextList sList;

    public static void setGCContext(GCContextList list)
    {
        sList = list;
    }

    /** The context list set last; null when none is set. */
    public static GCContextList getGCContextList()
    {
        return sList;
    }

    /** The current context of the list set last; null when none is set. */
    public static GCContext getCurrentGCContext()
    {
        GCContextList list = sList;
        return list == null ? null : list.getCurrentGCContext();
    }
}
