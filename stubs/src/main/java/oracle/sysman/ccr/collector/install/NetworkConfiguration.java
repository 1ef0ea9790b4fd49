/*
 * Stand-in for NetworkConfiguration of Oracle Configuration Manager's collector library
 * (emCCR.jar): tests how the OCM server at the configured endpoint (ccr.endpoint) can be
 * reached, with a real HTTP request, directly or through the proxy set on it, and hands
 * back the endpoint that answered. What it was last found to work with (the proxy, or none
 * after a direct connection) is what ConfigResponse writes for configCCR.
 */
package oracle.sysman.ccr.collector.install;

import HTTPClient.ParseException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.netmgr.EndPoint;
import oracle.sysman.ccr.netmgr.EndPointAddr;

import org.apache.log4j.Category;

public class NetworkConfiguration
{
    private static final Category sLog = Category.getInstance(NetworkConfiguration.class.getName());

    private static final int DEFAULT_PROXY_PORT = 80;

    private String mProxyHost;
    private int mProxyPort = DEFAULT_PROXY_PORT;
    private String mProxyUser;
    private byte[] mProxyPassword;

    public void resetProxyInformation()
    {
        mProxyHost = null;
        mProxyPort = DEFAULT_PROXY_PORT;
        mProxyUser = null;
        mProxyPassword = null;
    }

    public void setProxyHost(String host) throws UnknownHostException, InvalidValueException
    {
        if (host == null || host.trim().length() == 0)
        {
            throw new InvalidValueException("No proxy host given");
        }
        InetAddress.getByName(host.trim());
        mProxyHost = host.trim();
    }

    public void setProxyPort(int port) throws InvalidValueException
    {
        if (port < 1 || port > 65535)
        {
            throw new InvalidValueException("Invalid proxy port " + port);
        }
        mProxyPort = port;
    }

    public void setProxyCreds(String user, byte[] password) throws InvalidValueException
    {
        if (user == null || user.trim().length() == 0)
        {
            throw new InvalidValueException("No proxy user given");
        }
        mProxyUser = user;
        mProxyPassword = password;
    }

    /** Tests a direct connection to the endpoint; when it answers, the proxy settings are dropped. */
    public EndPoint testConnection() throws ConnectionException
    {
        EndPoint endPoint = test(new EndPoint(endPointAddr(), null, 0, null, null), "directly");
        resetProxyInformation();
        return endPoint;
    }

    /** The stand-in's extended test is the direct test: its server has nothing more to report. */
    public EndPoint testExtendedConnection() throws ConnectionException
    {
        return testConnection();
    }

    /** Tests a connection to the endpoint through the proxy that is set. */
    public EndPoint testProxyConnection() throws ConnectionException
    {
        if (mProxyHost == null)
        {
            throw new ConnectionException("No proxy host is set");
        }
        return test(new EndPoint(endPointAddr(), mProxyHost, mProxyPort, mProxyUser, mProxyPassword),
                    "through the proxy " + mProxyHost + ":" + mProxyPort);
    }

    String getProxyHost()
    {
        return mProxyHost;
    }

    int getProxyPort()
    {
        return mProxyPort;
    }

    String getProxyUser()
    {
        return mProxyUser;
    }

    byte[] getProxyPassword()
    {
        return mProxyPassword;
    }

    private static EndPointAddr endPointAddr() throws InvalidEndPointException
    {
        try
        {
            EndPointAddr addr = UplinkSystemConfig.getOCMServiceEndPoint();
            if (addr == null)
            {
                throw new InvalidEndPointException("The OCM configuration names no endpoint (ccr.endpoint)");
            }
            return addr;
        }
        catch (ParseException e)
        {
            throw new InvalidEndPointException("Invalid OCM endpoint: " + e.getMessage(), e);
        }
    }

    private static EndPoint test(EndPoint endPoint, String route) throws ConnectionException
    {
        try
        {
            endPoint.send("", null, null);
        }
        catch (IOException e)
        {
            sLog.info("Connection test to the OCM server at " + endPoint.getAddr() + " " + route + " failed: " + e);
            throw new ConnectionException("Unable to reach the OCM server at " + endPoint.getAddr() + " " + route + ": " + e, e);
        }
        return endPoint;
    }
}
