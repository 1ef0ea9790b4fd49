/*
 * Stand-in for OSDeploymentMXBean of Ops Center (com.sun.xvm.services), which can't be had:
 * the OS images (distributions) that the controller can provision.
 * The stand-in enterprise controller (com.sun.xvm.EnterpriseController) serves it.
 */
package com.sun.xvm.services.osdeployment;

import javax.management.ObjectName;

public interface OSDeploymentMXBean
{
    /** All of them for null. */
    ObjectName[] getDistributions(String[] names);
}
