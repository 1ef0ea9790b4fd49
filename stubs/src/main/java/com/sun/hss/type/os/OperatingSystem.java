/*
 * Stand-in for OperatingSystem of Ops Center's types (com.sun.hss),
 * which can't be had: the operating system that runs on a managed server.
 */
package com.sun.hss.type.os;

import com.sun.hss.domain.types.FileSystemUsageSet;
import com.sun.hss.domain.types.SwapUsage;
import com.sun.hss.type.ManagedResource;

public interface OperatingSystem extends ManagedResource
{
    String getHostname();

    /** Solaris, Linux, Windows. */
    String getType();

    /** The release, as the system names it. */
    String getDescription();

    /** sparc, x86. */
    String getCpuArchitecture();

    FileSystemUsageSet getFileSystemUsages();

    SwapUsage getSwapUsage();
}
