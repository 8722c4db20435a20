/*
 * Stand-in for the maker's two web servers, not the real ones:
 * - the prefix-sync server on a loopback port: POST /prefixes with {"server": ..., "prefixes":
 *   {...}} stores the collection, GET /prefixes returns it as {"prefixes": {...}}, GET
 *   /prefixes/UUID returns {"prefix": "..."} or 404; with a token, a request without
 *   "Authorization: Bearer TOKEN" gets 401;
 * - the version server behind https://versions.example/chatplugin-version.txt, over HTTPS on
 *   127.0.0.1:443 with the key of javax.net.ssl.keyStore, serving the version it was given or 404.
 * Run: java -Djavax.net.ssl.keyStore=... -cp paper-server-all.jar standin.web.WebStandIn
 *      [--port 8765] [--token TOKEN] [--version VERSION]
 */
package standin.web;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class WebStandIn {
    private static final String PREFIXES_PATH = "/prefixes";

    private final Gson gson = new Gson();
    private final Map<String, String> prefixes = new LinkedHashMap<>();
    private final String token;
    private final String version;
    private final HttpServer sync;
    private final HttpsServer versions;

    public WebStandIn(int syncPort, String token, String version) throws IOException, GeneralSecurityException {
        this.token = token;
        this.version = version;
        sync = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), syncPort), 0);
        sync.createContext(PREFIXES_PATH, this::handlePrefixes);
        versions = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        versions.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        versions.createContext("/chatplugin-version.txt", this::handleVersion);
        sync.start();
        versions.start();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        WebStandIn web = new WebStandIn(Integer.parseInt(options.getOrDefault("port", "8765")), options.get("token"), options.get("version"));
        System.out.println("[web] prefix sync on http://127.0.0.1:" + web.syncPort() + PREFIXES_PATH
                + ", version " + (web.version == null ? "none (404)" : web.version) + " on https://versions.example/chatplugin-version.txt");
    }

    public int syncPort() {
        return sync.getAddress().getPort();
    }

    public void stop() {
        sync.stop(0);
        versions.stop(0);
    }

    private void handleVersion(HttpExchange exchange) throws IOException {
        respond(exchange, version == null ? 404 : 200, version == null ? "" : version);
    }

    private void handlePrefixes(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String rest = exchange.getRequestURI().getPath().substring(PREFIXES_PATH.length());
        if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "");
        } else if (method.equals("POST") && rest.isEmpty()) {
            Collection posted = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (posted == null || posted.prefixes() == null) {
                respond(exchange, 400, "");
                return;
            }
            synchronized (prefixes) {
                prefixes.clear();
                prefixes.putAll(posted.prefixes());
            }
            respond(exchange, 200, "{}");
        } else if (method.equals("GET") && rest.isEmpty()) {
            String body;
            synchronized (prefixes) {
                body = gson.toJson(new Collection(prefixes));
            }
            respond(exchange, 200, body);
        } else if (method.equals("GET") && rest.startsWith("/")) {
            String prefix;
            synchronized (prefixes) {
                prefix = prefixes.get(rest.substring(1));
            }
            respond(exchange, prefix == null ? 404 : 200, prefix == null ? "" : gson.toJson(Map.of("prefix", prefix)));
        } else {
            respond(exchange, 404, "");
        }
    }

    private Collection parse(String body) {
        try {
            return gson.fromJson(body, Collection.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        System.out.println("[web] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The body of a POST and of a GET of all prefixes; a POST's "server" field is not kept.
     */
    private record Collection(Map<String, String> prefixes) {
    }
}
