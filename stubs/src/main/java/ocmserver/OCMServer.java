/*
 * Stand-in for Oracle's OCM server, which can't be had: an HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) at the endpoint http://127.0.0.1:PORT/ocm, with what the collector's
 * OCMEndPoint and NetworkConfiguration call:
 *   GET  /ocm               answers, for the connection tests;
 *   POST /ocm/authenticate  My Oracle Support sign-in (user, password): only the users of its
 *                           users file are accepted; the answer is the user's token, the
 *                           registration cipher text (ct), signed with the user's password;
 *   POST /ocm/register      anonymous registration (kind=anonymous, or again by clientKey and
 *                           orgId) or registration by a user's ct (kind=authenticated): answers
 *                           the client key, organization, CSI and GC registration GUID;
 *   POST /ocm/actions       the client actions waiting for a GC registration GUID (the lines of
 *                           DATA/actions/<GUID>, handed out once);
 *   POST /ocm/upload        the content receiver: a registered client key's file is stored in
 *                           DATA/uploads and listed in DATA/uploads/index.
 * Registrations are kept in DATA/registrations.properties. Requests sent through a proxy
 * (absolute request URIs) are served alike.
 *   java ocmserver.OCMServer USERS-FILE DATA-DIR   serves until it is stopped, after writing its
 *                                                  endpoint to DATA-DIR/endpoint; logs (sign-ins
 *                                                  refused, registrations) to standard output.
 */
package ocmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;

public class OCMServer implements HttpHandler
{
    private static final Category sLog = Category.getInstance(OCMServer.class.getName());

    private static final String PATH = "/ocm";

    private final Properties mUsers = new Properties();
    private final File mDataDir;
    private final File mRegistrationsFile;
    private final Properties mRegistrations = new Properties();
    private final HttpServer mServer;

    private OCMServer(File users, File dataDir) throws IOException
    {
        load(mUsers, users);
        mDataDir = dataDir;
        mRegistrationsFile = new File(dataDir, "registrations.properties");
        if (mRegistrationsFile.isFile())
        {
            load(mRegistrations, mRegistrationsFile);
        }
        new File(dataDir, "uploads").mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    /** Starts a server on a free port of 127.0.0.1 with the accounts of a users file and its data in a folder. */
    public static OCMServer start(File users, File dataDir) throws IOException
    {
        return new OCMServer(users, dataDir);
    }

    public String getEndpoint()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public void stop()
    {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        BasicConfigurator.configure();
        OCMServer server = start(new File(args[0]), new File(args[1]));
        File endpoint = new File(args[1], "endpoint");
        File tmp = new File(args[1], "endpoint.tmp");
        Files.write(tmp.toPath(), (server.getEndpoint() + "\n").getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), endpoint.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        System.out.println("OCM server stand-in at " + server.getEndpoint());
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            if (path.equals(PATH) || path.equals(PATH + "/"))
            {
                reply(exchange, 200, "Oracle Configuration Manager server stand-in\n");
            }
            else if (path.equals(PATH + "/authenticate"))
            {
                String user = params.get("user");
                String password = params.get("password");
                if (user == null || password == null || !password.equals(password(user)))
                {
                    sLog.info("Sign-in refused for " + user);
                    reply(exchange, 403, "My Oracle Support sign-in refused for " + user + "\n");
                }
                else
                {
                    reply(exchange, 200, token(user, password) + "\n");
                }
            }
            else if (path.equals(PATH + "/register"))
            {
                register(exchange, params);
            }
            else if (path.equals(PATH + "/actions"))
            {
                reply(exchange, 200, actions(params.get("gcGuid")));
            }
            else if (path.equals(PATH + "/upload"))
            {
                upload(exchange, params);
            }
            else
            {
                reply(exchange, 404, "No such service: " + path + "\n");
            }
        }
        catch (Exception e)
        {
            sLog.error("Request " + exchange.getRequestURI() + " failed", e);
            reply(exchange, 500, e + "\n");
        }
    }

    private synchronized void register(HttpExchange exchange, Map<String, String> params) throws IOException
    {
        String orgId;
        String gcGuid = params.get("gcGuid");
        String csi = "";
        boolean uniqueCSI = false;
        if ("anonymous".equals(params.get("kind")))
        {
            String oldKey = params.get("clientKey");
            if (oldKey != null)
            {
                String[] old = registration(oldKey);
                if (old == null || !old[0].equals(params.get("orgId")))
                {
                    reply(exchange, 403, "Unknown registration\n");
                    return;
                }
                mRegistrations.remove(oldKey);
                orgId = old[0];
                gcGuid = old[1];
            }
            else
            {
                orgId = "ANON-" + id();
            }
        }
        else if ("authenticated".equals(params.get("kind")))
        {
            String user = userOf(params.get("ct"));
            if (user == null)
            {
                reply(exchange, 403, "Registration cipher text refused\n");
                return;
            }
            String[] account = mUsers.getProperty(user).split(",");
            uniqueCSI = account.length == 2;
            csi = uniqueCSI ? account[1] : "";
            orgId = "ORG-" + (uniqueCSI ? csi : user);
        }
        else
        {
            reply(exchange, 400, "Unknown registration kind " + params.get("kind") + "\n");
            return;
        }
        if (gcGuid == null)
        {
            gcGuid = id();
        }
        String key = id();
        mRegistrations.setProperty(key, orgId + " " + gcGuid);
        try (OutputStream out = new FileOutputStream(mRegistrationsFile))
        {
            mRegistrations.store(out, "OCM server stand-in: client key = organization, GC registration GUID");
        }
        sLog.info("Registered " + params.get("host") + ":" + params.get("home") + " in " + orgId);
        reply(exchange, 200, "key=" + key + "\ngcid=" + orgId + "\ncsi=" + csi + "\nuniqueCSI=" + uniqueCSI + "\ngcRegGuid=" + gcGuid + "\n");
    }

    private synchronized String actions(String gcGuid) throws IOException
    {
        if (gcGuid == null || !gcGuid.matches("[A-Za-z0-9-]+"))
        {
            return "";
        }
        File file = new File(new File(mDataDir, "actions"), gcGuid);
        if (!file.isFile())
        {
            return "";
        }
        String actions = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        file.delete();
        return actions;
    }

    private synchronized void upload(HttpExchange exchange, Map<String, String> params) throws IOException
    {
        String[] registration = params.get("clientKey") == null ? null : registration(params.get("clientKey"));
        if (registration == null || !registration[0].equals(params.get("orgId")))
        {
            reply(exchange, 403, "Unknown client key or organization\n");
            return;
        }
        File uploads = new File(mDataDir, "uploads");
        String name = id() + "-" + String.valueOf(params.get("name")).replaceAll("[^A-Za-z0-9._-]", "_");
        try (InputStream in = exchange.getRequestBody())
        {
            Files.copy(in, new File(uploads, name).toPath());
        }
        String line = String.join("\t", name, registration[0], params.get("host"), params.get("home"), params.get("configHome"), params.get("type")) + "\n";
        Files.write(new File(uploads, "index").toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        reply(exchange, 200, "Received " + name + "\n");
    }

    private String[] registration(String clientKey)
    {
        String value = mRegistrations.getProperty(clientKey);
        return value == null ? null : value.split(" ");
    }

    private String password(String user)
    {
        String account = mUsers.getProperty(user);
        return account == null ? null : account.split(",")[0];
    }

    /** A user's token: the user, and the user's name signed with the user's password. */
    private static String token(String user, String password) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(user.getBytes(StandardCharsets.UTF_8)) + "."
            + HexFormat.of().formatHex(mac.doFinal(user.getBytes(StandardCharsets.UTF_8)));
    }

    /** The user of a token that this server handed out; null for any other text. */
    private String userOf(String ct)
    {
        try
        {
            String user = new String(Base64.getUrlDecoder().decode(ct.substring(0, ct.indexOf('.'))), StandardCharsets.UTF_8);
            String password = password(user);
            return password != null && MessageDigest.isEqual(token(user, password).getBytes(StandardCharsets.UTF_8), ct.getBytes(StandardCharsets.UTF_8))
                ? user : null;
        }
        catch (RuntimeException | GeneralSecurityException e)
        {
            return null;
        }
    }

    private static String id()
    {
        return UUID.randomUUID().toString();
    }

    /** The parameters of the query and, for a form, of the body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
        {
            try (InputStream in = exchange.getRequestBody())
            {
                decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
            }
        }
        return params;
    }

    private static void decode(String form, Map<String, String> params)
    {
        if (form == null || form.length() == 0)
        {
            return;
        }
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException
    {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static void load(Properties props, File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
    }
}
