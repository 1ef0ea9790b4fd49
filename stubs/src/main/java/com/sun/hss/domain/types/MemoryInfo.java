/*
 * Stand-in for MemoryInfo of Ops Center's domain types (com.sun.hss),
 * which can't be had: one memory module of a server.
 */
package com.sun.hss.domain.types;

public interface MemoryInfo
{
    String getName();

    String getManufacturer();

    /** Size in bits. */
    Long getSize();

    String getPartNumber();

    String getSerialNumber();
}
