/*
 * Stand-in for SwapUsage of Ops Center's domain types (com.sun.hss),
 * which can't be had: the swap space of an operating system.
 */
package com.sun.hss.domain.types;

public interface SwapUsage
{
    /** Free swap space in bytes. */
    long getFreeSpace();

    /** Total swap space in bytes. */
    long getTotalSpace();
}
