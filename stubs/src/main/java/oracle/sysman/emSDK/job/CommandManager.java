/*
 * Stand-in for CommandManager of Enterprise Manager's job system (the OMS job host):
 * what the OMS hands a job, namely new connections to its repository and the OMS
 * application's servlet context, whose attribute
 * oracle.sysman.eml.mntr.emdRepConnectDescriptor holds the repository's connect
 * descriptor. The repository is the stand-in oracle.sysman.util.jdbc.EMRepository.
 */
package oracle.sysman.emSDK.job;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;

import oracle.sysman.util.jdbc.EMRepository;

public class CommandManager
{
    public static final String REP_CONNECT_DESCRIPTOR = "oracle.sysman.eml.mntr.emdRepConnectDescriptor";

    private final String m_repConnectDescriptor;
    private final ServletContext m_context;

    /** @param repConnectDescriptor the repository's URL, as EMRepository.create returns it */
    public CommandManager(String repConnectDescriptor)
    {
        m_repConnectDescriptor = repConnectDescriptor;
        m_context = (ServletContext) Proxy.newProxyInstance(CommandManager.class.getClassLoader(),
            new Class[] { ServletContext.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (!method.getName().equals("getAttribute"))
                        throw new UnsupportedOperationException(
                            method.getName() + " is not served by the OMS stand-in's servlet context");
                    return REP_CONNECT_DESCRIPTOR.equals(args[0]) ? m_repConnectDescriptor : null;
                }
            });
    }

    /** A new connection to the repository; the job closes it. */
    public Connection getConnection() throws SQLException
    {
        return EMRepository.connect(m_repConnectDescriptor);
    }

    public ServletContext getServletContext()
    {
        return m_context;
    }
}
