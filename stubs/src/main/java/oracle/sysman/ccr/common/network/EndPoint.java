/*
 * Stand-in for EndPoint of Oracle Configuration Manager's collector library (emCCR.jar):
 * the HTTP connection to the OCM server's address, direct or through the proxy that the
 * properties http.proxyHost and http.proxyPort give.
 */
package oracle.sysman.ccr.common.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import oracle.sysman.ccr.netmgr.EndPointAddr;

public class EndPoint
{
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;
    private static final int DEFAULT_PROXY_PORT = 80;

    private final EndPointAddr mAddr;
    private final Proxy mProxy;
    private final String mProxyAuthorization;
    private volatile boolean mDisconnected = false;

    public EndPoint(EndPointAddr addr, Properties proxyProps)
    {
        this(addr, proxyProps.getProperty("http.proxyHost"),
             proxyProps.getProperty("http.proxyPort") == null ? DEFAULT_PROXY_PORT : Integer.parseInt(proxyProps.getProperty("http.proxyPort")),
             null, null);
    }

    protected EndPoint(EndPointAddr addr, String proxyHost, int proxyPort, String proxyUser, byte[] proxyPassword)
    {
        mAddr = addr;
        mProxy = proxyHost == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        if (proxyHost != null && proxyUser != null)
        {
            byte[] user = (proxyUser + ":").getBytes(StandardCharsets.UTF_8);
            byte[] creds = new byte[user.length + proxyPassword.length];
            System.arraycopy(user, 0, creds, 0, user.length);
            System.arraycopy(proxyPassword, 0, creds, user.length, proxyPassword.length);
            mProxyAuthorization = "Basic " + Base64.getEncoder().encodeToString(creds);
        }
        else
        {
            mProxyAuthorization = null;
        }
    }

    public EndPointAddr getAddr()
    {
        return mAddr;
    }

    /**
     * Sends a request for a path (and query) under the endpoint, a POST of the body when one
     * is given, and returns the body of the answer; an answer other than 200 fails.
     */
    public byte[] send(String path, byte[] body, String contentType) throws IOException
    {
        if (mDisconnected)
        {
            throw new IOException("The connection to " + mAddr + " is closed");
        }
        URL url = mAddr.getURL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(mProxy);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        if (mProxyAuthorization != null)
        {
            conn.setRequestProperty("Proxy-Authorization", mProxyAuthorization);
        }
        if (body != null)
        {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(body);
            }
        }
        int status = conn.getResponseCode();
        byte[] answer = new byte[0];
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream())
        {
            if (in != null)
            {
                answer = in.readAllBytes();
            }
        }
        if (status != HttpURLConnection.HTTP_OK)
        {
            throw new IOException("HTTP " + status + " from " + url.getPath() + ": " + new String(answer, StandardCharsets.UTF_8).trim());
        }
        return answer;
    }

    public void disconnect()
    {
        mDisconnected = true;
    }
}
