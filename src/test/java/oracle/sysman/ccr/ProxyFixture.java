/*
 * Starts an HTTP server on the loopback address that acts as an authenticating proxy in front of
 * one OCM server. A request without the expected Basic Proxy-Authorization header gets 407 with a
 * challenge; any other request is replayed, with its method, body and content type, against the
 * endpoint's scheme, host and port, and the server's status and body are passed back. A failed
 * connection to the server becomes 502 carrying the exception text. freePort gives a loopback port
 * with no listener, for pointing a client at an endpoint it cannot reach.
 */
package oracle.sysman.ccr;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An HTTP proxy on 127.0.0.1 that asks for a user's credentials and forwards every request to
 * one OCM server (the path and query of the request, on the server's host and port): the
 * server is reached through it even when the OCM home's endpoint can't be reached directly.
 */
public class ProxyFixture
{
    public static HttpServer start(String user, String password, String endpoint) throws Exception
    {
        URI server = URI.create(endpoint);
        // Port 0 lets the system choose a free port, which callers read from the returned server's
        // address; a backlog of 0 takes the system default.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Built once: user "u" and password "p" give "Basic dTpw".
        String creds = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        proxy.createContext("/", exchange -> {
            byte[] body;
            int status;
            // An exact string match: other credentials or another scheme get 407, and their
            // request is never forwarded.
            if (!creds.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization")))
            {
                status = 407;
                body = new byte[0];
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
            }
            else
            {
                try
                {
                    URI asked = exchange.getRequestURI();
                    URL url = new URL(server.getScheme(), server.getHost(), server.getPort(),
                                      asked.getRawPath() + (asked.getRawQuery() == null ? "" : "?" + asked.getRawQuery()));
                    // NO_PROXY keeps the forwarded call from going through any proxy configured in
                    // the test's JVM, which could be this one.
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                    conn.setRequestMethod(exchange.getRequestMethod());
                    byte[] request = exchange.getRequestBody().readAllBytes();
                    // Output is enabled only for a non-empty body, and only the Content-Type
                    // header is copied over.
                    if (request.length > 0)
                    {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                        conn.getOutputStream().write(request);
                    }
                    status = conn.getResponseCode();
                    // getInputStream throws for error statuses, so those read the error stream,
                    // which can be null.
                    try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream())
                    {
                        body = in == null ? new byte[0] : in.readAllBytes();
                    }
                }
                catch (java.io.IOException e)
                {
                    status = 502;
                    body = e.toString().getBytes();
                }
            }
            // A length of -1 tells HttpServer there is no body; 0 would ask for a chunked
            // response.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        proxy.start();
        return proxy;
    }

    /** A port of 127.0.0.1 that nothing listens on. */
    public static int freePort() throws Exception
    {
        // The socket is closed on return, so the port is free but no longer held.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return socket.getLocalPort();
        }
    }
}
