/*
 * Stand-in for the cacao agent's JMX connector (com.sun.cacao), which can't be had: the
 * connector for service:jmx:cacao-rmi://... URLs, registered for the JDK's JMXConnectorFactory
 * in META-INF/services. Connecting starts the stand-in enterprise controller
 * (com.sun.xvm.EnterpriseController) from its inventory file, in this JVM.
 */
package com.sun.cacao;

import com.sun.xvm.EnterpriseController;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class CacaoConnectorProvider implements JMXConnectorProvider
{
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment)
        throws IOException
    {
        if (!"cacao-rmi".equals(serviceURL.getProtocol()))
        {
            throw new MalformedURLException("Unsupported protocol: " + serviceURL.getProtocol());
        }
        return new JMXConnector()
        {
            private MBeanServer mServer;

            // Every call starts the controller afresh and replaces the held server, while
            // JMXConnector says a second connect on an open connector does nothing.
            public void connect() throws IOException
            {
                mServer = EnterpriseController.start();
            }

            public void connect(Map<String, ?> env) throws IOException
            {
                connect();
            }

            public MBeanServerConnection getMBeanServerConnection() throws IOException
            {
                if (mServer == null)
                {
                    throw new IOException("Not connected");
                }
                return mServer;
            }

            public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) throws IOException
            {
                return getMBeanServerConnection();
            }

            public void close()
            {
                mServer = null;
            }

            // The listener is dropped, so no connection notification is ever sent, unlike
            // JMXConnector's contract; removing one always throws ListenerNotFoundException.
            public void addConnectionNotificationListener(NotificationListener listener,
                                                          NotificationFilter filter, Object handback)
            {
            }

            public void removeConnectionNotificationListener(NotificationListener listener)
                throws ListenerNotFoundException
            {
                throw new ListenerNotFoundException();
            }

            public void removeConnectionNotificationListener(NotificationListener l, NotificationFilter f, Object handback)
                throws ListenerNotFoundException
            {
                throw new ListenerNotFoundException();
            }

            public String getConnectionId()
            {
                return serviceURL.toString();
            }
        };
    }
}
