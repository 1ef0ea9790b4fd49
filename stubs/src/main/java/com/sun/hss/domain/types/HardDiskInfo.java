/*
 * Stand-in for HardDiskInfo of Ops Center's domain types (com.sun.hss),
 * which can't be had: one disk drive of a server.
 */
package com.sun.hss.domain.types;

public interface HardDiskInfo
{
    String getName();

    String getManufacturer();

    Long getSizeInBytes();

    String getPartNumber();

    String getSerialNumber();
}
