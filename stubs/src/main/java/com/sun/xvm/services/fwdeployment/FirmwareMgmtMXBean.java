/*
 * Stand-in for FirmwareMgmtMXBean of Ops Center (com.sun.xvm.services), which can't be had:
 * the firmware packages that the controller holds.
 * The stand-in enterprise controller (com.sun.xvm.EnterpriseController) serves it.
 */
package com.sun.xvm.services.fwdeployment;

import javax.management.ObjectName;

public interface FirmwareMgmtMXBean
{
    ObjectName[] getAllFirmwarePackages();
}
