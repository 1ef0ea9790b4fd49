/*
 * Stand-in for MXBeanProxyFactory of Ops Center (com.sun.hss.domain), which can't be had:
 * an MXBean proxy of the JDK for a service of the enterprise controller.
 */
package com.sun.hss.domain;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class MXBeanProxyFactory
{
    public static <T> T newProxyInstance(MBeanServerConnection connection, ObjectName name,
                                         Class<T> mxbeanInterface, boolean notificationEmitter)
    {
        return JMX.newMXBeanProxy(connection, name, mxbeanInterface, notificationEmitter);
    }
}
