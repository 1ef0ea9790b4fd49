/*
 * Stand-in for Scheduler of Oracle Configuration Manager's collector library
 * (emCCR.jar): whether the OCM home's scheduler runs, read from its state.
 */
package oracle.sysman.ccr.scheduler;

import oracle.sysman.ccr.collector.Collector;

public class Scheduler
{
    private static boolean sStopped = true;

    public static void reload()
    {
        sStopped = !"running".equals(Collector.readState().getProperty("scheduler"));
    }

    public static boolean isStopped()
    {
        return sStopped;
    }
}
