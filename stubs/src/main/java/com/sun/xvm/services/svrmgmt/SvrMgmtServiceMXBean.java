/*
 * Stand-in for SvrMgmtServiceMXBean of Ops Center (com.sun.xvm.services), which can't be had:
 * the managed servers and operating systems.
 * The stand-in enterprise controller (com.sun.xvm.EnterpriseController) serves it.
 */
package com.sun.xvm.services.svrmgmt;

import com.sun.hss.type.os.OperatingSystem;
import com.sun.hss.type.server.Server;

import javax.management.ObjectName;

public interface SvrMgmtServiceMXBean
{
    /** The server of each name: a server's gear name, or a controller's (the server it runs on); null for others. */
    Server[] getServers(ObjectName[] names, String[] attributes);

    /** The operating system of each gear name; null for others. */
    OperatingSystem[] getOperatingSystems(ObjectName[] names, String[] attributes);
}
