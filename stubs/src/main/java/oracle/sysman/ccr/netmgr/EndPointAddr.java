/*
 * Stand-in for EndPointAddr of Oracle Configuration Manager's collector library
 * (emCCR.jar): the address of the OCM server (ccr.endpoint), an http or https URI parsed
 * with the HTTPClient package.
 */
package oracle.sysman.ccr.netmgr;

import HTTPClient.ParseException;
import HTTPClient.URI;

import java.net.MalformedURLException;
import java.net.URL;

public class EndPointAddr
{
    private final URI mURI;

    public EndPointAddr(String endpoint) throws ParseException
    {
        mURI = new URI(endpoint);
        if (!"http".equals(mURI.getScheme()) && !"https".equals(mURI.getScheme()))
        {
            throw new ParseException("Not an http or https endpoint: " + endpoint);
        }
        if (mURI.getHost() == null || mURI.getHost().length() == 0)
        {
            throw new ParseException("No host in endpoint: " + endpoint);
        }
    }

    /** The URL of a path (and query) under the endpoint. */
    public URL getURL(String path) throws MalformedURLException
    {
        String base = mURI.toExternalForm();
        if (base.endsWith("/"))
        {
            base = base.substring(0, base.length() - 1);
        }
        return new URL(base + path);
    }

    public String toString()
    {
        return mURI.toExternalForm();
    }
}
