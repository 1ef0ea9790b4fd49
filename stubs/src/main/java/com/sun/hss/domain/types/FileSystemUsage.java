/*
 * Stand-in for FileSystemUsage of Ops Center's domain types (com.sun.hss),
 * which can't be had: one file system of an operating system.
 */
package com.sun.hss.domain.types;

public interface FileSystemUsage
{
    String getMountPoint();

    /** Free space in bytes. */
    long getFreeSpace();

    /** Size in bytes. */
    long getTotalSpace();
}
