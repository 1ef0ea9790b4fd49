/*
 * Stand-in for GearServiceMXBean of Ops Center (com.sun.xvm.services), which can't be had:
 * the gear objects (servers, operating systems, update channels) and their associations.
 * The stand-in enterprise controller (com.sun.xvm.EnterpriseController) serves it.
 */
package com.sun.xvm.services.gear;

import javax.management.ObjectName;

public interface GearServiceMXBean
{
    /** All gear objects (the callers pass null, null). */
    ObjectName[] getGearObjectNames(String gearType, String name);

    /** A server's operating system; an operating system's update channel; else null. */
    ObjectName getAssociated(ObjectName gear);
}
