/*
 * Stand-in for ObjectNameFactory of the cacao agent (com.sun.cacao), which can't be had:
 * the object name of a service MBean, "<package of the class>:type=<interface name>".
 */
package com.sun.cacao;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ObjectNameFactory
{
    private final String mDomain;

    public ObjectNameFactory(Class<?> cls)
    {
        mDomain = cls.getPackage().getName();
    }

    public ObjectName getObjectName(Class<?> mbeanInterface, String instanceName)
        throws MalformedObjectNameException
    {
        return new ObjectName(mDomain + ":type=" + mbeanInterface.getSimpleName()
                              + (instanceName == null ? "" : ",instance=" + instanceName));
    }
}
