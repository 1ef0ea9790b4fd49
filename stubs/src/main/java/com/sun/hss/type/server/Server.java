/*
 * Stand-in for Server of Ops Center's types (com.sun.hss),
 * which can't be had: a managed server's hardware.
 */
package com.sun.hss.type.server;

import com.sun.hss.domain.types.CpuInfoSet;
import com.sun.hss.domain.types.HardDiskInfoSet;
import com.sun.hss.domain.types.MemoryInfoSet;
import com.sun.hss.type.ManagedResource;

public interface Server extends ManagedResource
{
    String getModel();

    CpuInfoSet getCpuInfos();

    MemoryInfoSet getMemoryInfos();

    HardDiskInfoSet getHardDiskSet();
}
