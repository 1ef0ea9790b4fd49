/*
 * Stand-in for ZoneControllerMXBean of Ops Center (com.sun.hss.domain),
 * which can't be had: an enterprise (XVM_SATELLITE) or proxy (XVM_PROXY) controller.
 */
package com.sun.hss.domain;

public interface ZoneControllerMXBean
{
    String getZoneControllerType();

    String getXVMVersion();

    String getXVMBuildDate();

    String getUserFriendlyName();
}
