/*
 * Stand-in for HardDiskInfoSet of Ops Center's domain types (com.sun.hss),
 * which can't be had: the disk drives of a server.
 */
package com.sun.hss.domain.types;

public interface HardDiskInfoSet
{
    HardDiskInfo[] getValues();
}
