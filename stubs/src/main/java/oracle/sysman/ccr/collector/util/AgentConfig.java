/*
 * Stand-in for AgentConfig of Oracle Configuration Manager's collector library
 * (emCCR.jar): the root under which the OCM home's state folders lie.
 */
package oracle.sysman.ccr.collector.util;

import oracle.sysman.ccr.collector.Collector;

public class AgentConfig
{
    public static String getRootStateDir()
    {
        return Collector.getCCRConfigHome();
    }
}
