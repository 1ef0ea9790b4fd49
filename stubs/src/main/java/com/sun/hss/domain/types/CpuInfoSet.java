/*
 * Stand-in for CpuInfoSet of Ops Center's domain types (com.sun.hss),
 * which can't be had: the processors of a server.
 */
package com.sun.hss.domain.types;

public interface CpuInfoSet
{
    CpuInfo[] getValues();
}
