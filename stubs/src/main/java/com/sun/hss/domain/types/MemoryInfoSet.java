/*
 * Stand-in for MemoryInfoSet of Ops Center's domain types (com.sun.hss),
 * which can't be had: the memory modules of a server.
 */
package com.sun.hss.domain.types;

public interface MemoryInfoSet
{
    MemoryInfo[] getValues();
}
