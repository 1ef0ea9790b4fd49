/*
 * Stand-in for FileSystemUsageSet of Ops Center's domain types (com.sun.hss),
 * which can't be had: the file systems of an operating system.
 */
package com.sun.hss.domain.types;

public interface FileSystemUsageSet
{
    FileSystemUsage[] getValues();
}
