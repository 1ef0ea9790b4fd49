/*
 * Stand-in for EntitlementServiceMXBean of Ops Center (com.sun.xvm.services), which can't be had:
 * the My Oracle Support entitlement service. The harvester only names it (no member is called).
 */
package com.sun.xvm.services.mos.entitlement;

public interface EntitlementServiceMXBean
{
}
