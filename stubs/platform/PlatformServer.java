package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the game platform's server (a game's server is not rebuilt): a plain HTTP server on
 * 127.0.0.1 at a free port, answering the calls the app makes with what its caller puts in it.
 * route() makes this JVM send every https request for an *.example host to the running server,
 * so the hosts of the app's config reach it without touching the machine; other hosts get no
 * route, as this JVM has no network.
 */
public final class PlatformServer implements AutoCloseable {
    private static volatile PlatformServer running;

    /** Catalog orientation by page path, as GET /api/catalog/orientation?path=… answers it. */
    public final Map<String, String> orientations = new ConcurrentHashMap<>();
    /** Documents served as they are, by URL without the scheme ("origin.example/doc.json"). */
    public final Map<String, String> documents = new ConcurrentHashMap<>();
    /** A status other than 200 for a document, by the same key; a 3xx one redirects to "/". */
    public final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /** Sessions signed in on the platform, by the value of their hteam_session cookie. */
    public final Set<String> signedIn = ConcurrentHashMap.newKeySet();
    /** Account handoff codes issued by approve, with the request they approved. */
    public final Map<String, String> approvals = new ConcurrentHashMap<>();
    /** Every request: host, then path and query ("games.example/api/…?…"). */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized PlatformServer start() throws IOException {
        if (running != null) running.close();
        running = new PlatformServer();
        route();
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public synchronized void close() {
        server.stop(0);
        if (running == this) running = null;
    }

    private static void route() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    PlatformServer target = running;
                    if (target == null || !url.getHost().endsWith(".example")) throw new IOException("No route to " + url.getHost());
                    URLConnection connection = new URL("http", "127.0.0.1", target.port(), url.getFile()).openConnection();
                    connection.setRequestProperty("X-Example-Host", url.getHost());
                    return connection;
                }
            });
        } catch (Error alreadyRouted) {
            // The factory can be set once a JVM; it always sends to the server running now.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("X-Example-Host");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(host + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
        String body = documents.get(host + path);
        int status = body == null ? 404 : statuses.getOrDefault(host + path, 200);
        if (path.startsWith("/api/platform/app-handoff/")) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            Matcher session = Pattern.compile("(?:^|;\\s*)hteam_session=([^;]*)").matcher(cookie == null ? "" : cookie);
            boolean active = session.find() && signedIn.contains(session.group(1));
            status = 200;
            if (path.endsWith("/status")) {
                body = "{\"signedIn\": " + active + "}";
            } else if (active && "POST".equals(exchange.getRequestMethod()) && ("https://" + host).equals(exchange.getRequestHeaders().getFirst("Origin"))) {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                StringBuilder code = new StringBuilder();
                for (byte item : random) code.append(String.format("%02x", item & 255));
                approvals.put(code.toString(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = "{\"code\": \"" + code + "\"}";
            } else {
                status = 403;
            }
        }
        if (body == null && "/api/catalog/orientation".equals(path) && query != null && query.startsWith("path=")) {
            String orientation = orientations.get(query.substring(5));
            if (orientation != null) {
                status = 200;
                body = "{\"orientation\": " + JSONObject.quote(orientation) + "}";
            }
        }
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (status / 100 == 3) exchange.getResponseHeaders().set("Location", "/");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
