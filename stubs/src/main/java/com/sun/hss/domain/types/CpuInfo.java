/*
 * Stand-in for CpuInfo of Ops Center's domain types (com.sun.hss),
 * which can't be had: one processor (socket) of a server.
 */
package com.sun.hss.domain.types;

public interface CpuInfo
{
    /** Clock speed in MHz. */
    int getSpeed();

    Integer getCoreCount();
}
