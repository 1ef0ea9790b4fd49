/*
 * Stand-in for Proxy of Enterprise Manager's (pre-12c) repository administration: the
 * proxy through which the OMS reaches My Oracle Support, as read by Util.
 */
package oracle.sysman.eml.admin.rep.proxy;

public class Proxy
{
    private final String m_host;
    private final int m_port;
    private final String m_user;
    private final String m_passwd;

    public Proxy(String host, int port, String user, String passwd)
    {
        m_host = host;
        m_port = port;
        m_user = user;
        m_passwd = passwd;
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public String getProxyUser()
    {
        return m_user;
    }

    public String getProxyPasswd()
    {
        return m_passwd;
    }
}
