/*
 * Stand-in for ManagedResource of Ops Center's types (com.sun.hss),
 * which can't be had: an asset that the enterprise controller knows (its gear object).
 */
package com.sun.hss.type;

import javax.management.ObjectName;

public interface ManagedResource
{
    ObjectName getObjectName();

    String getUserFriendlyName();

    /** MANAGED, MANAGED_OR_PROVISIONED, or another state. */
    String getManagedState();

    String getGearType();
}
