/*
 * Stand-in for OCMEndPoint of Oracle Configuration Manager's collector library (emCCR.jar):
 * the OCM server's services over an endpoint: My Oracle Support sign-in, the GC harvester's
 * registrations, its client actions, and the content receiver.
 */
package oracle.sysman.ccr.netmgr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.sysman.ccr.common.network.EndPoint;

public class OCMEndPoint
{
    private static final String FORM = "application/x-www-form-urlencoded";

    private final EndPoint mEndPoint;

    public OCMEndPoint(EndPoint endPoint)
    {
        mEndPoint = endPoint;
    }

    /** Signs a My Oracle Support user in; returns the user's token, the registration's cipher text. */
    public String authenticateUser(String user, byte[] password) throws NetworkException
    {
        return new String(post("/authenticate", form(new String[]{"user", user, "password", new String(password, StandardCharsets.UTF_8)})),
                          StandardCharsets.UTF_8).trim();
    }

    public RegistrationKeyDoc registerGcHarvesterDefaultAnonymous(String email, String host, String home, String repoURL)
        throws NetworkException
    {
        return register(new String[]{"kind", "anonymous", "email", email, "host", host, "home", home, "repo", repoURL});
    }

    /** Registers the GC harvester anonymously again, in place of its registration by client key and organization. */
    public RegistrationKeyDoc registerGcHarvesterDefaultAnonymous(String clientKey, String orgId, String host, String home, String repoURL)
        throws NetworkException
    {
        return register(new String[]{"kind", "anonymous", "clientKey", clientKey, "orgId", orgId, "host", host, "home", home, "repo", repoURL});
    }

    public RegistrationKeyDoc registerGcHarvesterDefault(String cipherText, String host, String home, String repoURL)
        throws NetworkException
    {
        return register(new String[]{"kind", "authenticated", "ct", cipherText, "host", host, "home", home, "repo", repoURL});
    }

    public RegistrationKeyDoc registerGcHarvestedTargetHome(String cipherText, String host, String home, String gcGuid)
        throws NetworkException
    {
        return register(new String[]{"kind", "authenticated", "ct", cipherText, "host", host, "home", home, "gcGuid", gcGuid});
    }

    /** The registrations that the OCM server asks the GC harvester of a registration GUID to sync up. */
    public List getHarvesterClientActions(String gcGuid) throws NetworkException
    {
        String answer = new String(post("/actions", form(new String[]{"gcGuid", gcGuid})), StandardCharsets.UTF_8);
        List actions = new ArrayList();
        for (String line : answer.split("\n"))
        {
            if (line.trim().length() > 0)
            {
                actions.add(new HarvesterClientAction(line));
            }
        }
        return actions;
    }

    /** Sends a collection file to the content receiver for a registration. */
    public void sendContent(File file, String clientKey, String orgId, String host, String home, String configHome, String type)
        throws NetworkException
    {
        byte[] content;
        try
        {
            content = Files.readAllBytes(file.toPath());
        }
        catch (IOException e)
        {
            throw new NetworkException("Unable to read " + file, e);
        }
        String query = new String(form(new String[]{"name", file.getName(), "clientKey", clientKey, "orgId", orgId, "host", host,
                                                    "home", home, "configHome", configHome, "type", type}), StandardCharsets.UTF_8);
        send("/upload?" + query, content, "application/octet-stream");
    }

    private RegistrationKeyDoc register(String[] params) throws NetworkException
    {
        Properties doc = new Properties();
        try
        {
            doc.load(new ByteArrayInputStream(post("/register", form(params))));
        }
        catch (IOException e)
        {
            throw new NetworkException("Unreadable registration answer", e);
        }
        return new RegistrationKeyDoc(doc);
    }

    private byte[] post(String path, byte[] form) throws NetworkException
    {
        return send(path, form, FORM);
    }

    private byte[] send(String path, byte[] body, String contentType) throws NetworkException
    {
        try
        {
            return mEndPoint.send(path, body, contentType);
        }
        catch (IOException e)
        {
            throw new NetworkException("OCM server request " + path.replaceFirst("\\?.*", "") + " failed: " + e.getMessage(), e);
        }
    }

    /** URL-encodes name/value pairs, leaving out the null values. */
    private static byte[] form(String[] pairs)
    {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (pairs[i + 1] != null)
            {
                form.append(form.length() > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
            }
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }
}
