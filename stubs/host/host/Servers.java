/*
 * Stand-in for the two servers the engine talks to: the tracker (HTTP, named tracker.example:8087)
 * and the signal server (WebSocket, named signal.example:8088). stubs/hosts maps both names to
 * 127.0.0.1 when the JVM runs with -Djdk.net.hosts.file=stubs/hosts. Both serve only on 127.0.0.1
 * and answer from what the callers send: the tracker keeps rooms, nodes, their track lists and
 * stats totals in memory; the signal server relays messages between connected peer ids.
 *
 * Options (command line "--name=value" or system property "servers.name"): trackerPort (8087),
 * signalPort (8088), enable (true), taskBufferMaxSize (30720), taskBufferTimeout (300),
 * fetchCandidateTimeout (30), peerToPeerReportSliceListInterval (3), fetchTrackerOffset (10),
 * reportInterval (30), tracksInterval (10).
 */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Servers {
    static final int OK = 20000, BAD_REQUEST = 40000, NOT_FOUND = 40400;
    static final String[] CONFIG_INTS = {"taskBufferMaxSize", "taskBufferTimeout", "fetchCandidateTimeout",
            "peerToPeerReportSliceListInterval", "fetchTrackerOffset"};
    static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
    static {
        String[] kv = {"trackerPort", "8087", "signalPort", "8088", "enable", "true", "taskBufferMaxSize", "30720",
                "taskBufferTimeout", "300", "fetchCandidateTimeout", "30", "peerToPeerReportSliceListInterval", "3",
                "fetchTrackerOffset", "10", "reportInterval", "30", "tracksInterval", "10"};
        for (int i = 0; i < kv.length; i += 2) DEFAULTS.put(kv[i], kv[i + 1]);
    }
    static final Pattern NODE_PATH = Pattern.compile("^/v1/channel/(.+)/node/([^/]+)/(peers|stats|tracks)$");

    /** One registered node: its last reported track list and its stats totals. */
    static class Node {
        final String id;
        JsonArray tracks;
        long p2p, http, share;
        Node(String id) { this.id = id; }
    }

    private final Map<String, String> options;
    private final Map<String, Map<String, Node>> rooms = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private HttpServer http;
    private ExecutorService httpPool;
    private Signal signal;

    private Servers(Map<String, String> options) {
        this.options = options;
    }

    /** Starts both servers on 127.0.0.1 (port 0 picks a free port); returns once both accept connections. */
    public static Servers start(int trackerPort, int signalPort) throws IOException, InterruptedException {
        Map<String, String> o = options(new String[0]);
        o.put("trackerPort", String.valueOf(trackerPort));
        o.put("signalPort", String.valueOf(signalPort));
        Servers s = new Servers(o);
        s.startServers();
        return s;
    }

    public static void main(String[] args) throws Exception {
        Servers s = new Servers(options(args));
        s.startServers();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }

    static Map<String, String> options(String[] args) {
        Map<String, String> o = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : DEFAULTS.entrySet())
            o.put(e.getKey(), System.getProperty("servers." + e.getKey(), e.getValue()));
        for (String a : args) {
            String kv = a.replaceFirst("^--?", "");
            int eq = kv.indexOf('=');
            if (eq < 0 || !DEFAULTS.containsKey(kv.substring(0, eq)))
                throw new IllegalArgumentException("unknown option " + a + "; known: --" + String.join("=, --", DEFAULTS.keySet()) + "=");
            o.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return o;
    }

    int opt(String name) {
        return Integer.parseInt(options.get(name).trim());
    }

    public int trackerPort() {
        return http.getAddress().getPort();
    }

    public int signalPort() {
        return signal.getPort();
    }

    private void startServers() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", opt("trackerPort")), 50);
        httpPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tracker-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpPool);
        http.createContext("/", this::handle);
        http.start();
        signal = new Signal(opt("signalPort"));
        signal.start();
        Exception failure = signal.started.await(10, TimeUnit.SECONDS) ? signal.failure : new IOException("timed out");
        if (failure != null) {
            stop();
            throw new IOException("signal server did not start on 127.0.0.1:" + opt("signalPort"), failure);
        }
        log("[servers] tracker on http://127.0.0.1:" + trackerPort() + ", signal on ws://127.0.0.1:" + signalPort());
    }

    /** Stops both servers and frees their ports. Safe to call more than once. */
    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            httpPool.shutdownNow();
            http = null;
        }
        if (signal != null) {
            try {
                signal.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            signal = null;
        }
        sockets.clear();
    }

    static void log(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    // ---------------------------------------------------------------- tracker

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JsonObject answer;
        try {
            JsonObject req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            Matcher m = NODE_PATH.matcher(path);
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 404;
                answer = error(NOT_FOUND, "no such route: " + ex.getRequestMethod() + " " + path);
            } else if (path.equals("/v1/config")) {
                answer = config();
            } else if (path.equals("/v1/channel")) {
                answer = register(req);
            } else if (m.matches()) {
                answer = nodeRequest(m.group(1), m.group(2), m.group(3), req);
            } else {
                status = 404;
                answer = error(NOT_FOUND, "no such route: POST " + path);
            }
        } catch (RuntimeException e) { // bad JSON or a field of the wrong type
            answer = error(BAD_REQUEST, "bad request: " + String.valueOf(e.getMessage()).split("\n")[0]);
        }
        if (answer.has("code") && answer.get("code").getAsInt() != OK)
            status = answer.get("code").getAsInt() == NOT_FOUND ? 404 : 400;
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        log("[tracker] " + ex.getRequestMethod() + " " + path + " " + (body.isEmpty() ? "-" : body.replace('\n', ' '))
                + " -> " + status + " " + answer);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", OK);
        if (data != null) o.add("data", data);
        return o;
    }

    private JsonObject config() {
        JsonObject o = new JsonObject();
        o.addProperty("enable", Boolean.parseBoolean(options.get("enable").trim()));
        for (String k : CONFIG_INTS) o.addProperty(k, opt(k));
        return o;
    }

    private JsonObject register(JsonObject req) {
        JsonElement ch = req.get("channel");
        if (ch == null || ch.isJsonNull() || ch.getAsString().isEmpty()) return error(BAD_REQUEST, "channel is required");
        String room = ch.getAsString();
        Node node = new Node(UUID.randomUUID().toString());
        Map<String, Node> nodes = rooms.computeIfAbsent(room, r -> new LinkedHashMap<>());
        synchronized (nodes) {
            nodes.put(node.id, node);
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", node.id);
        data.addProperty("report_interval", opt("reportInterval"));
        data.addProperty("tracks_interval", opt("tracksInterval"));
        return ok(data);
    }

    private JsonObject nodeRequest(String room, String id, String what, JsonObject req) {
        Map<String, Node> nodes = rooms.get(room);
        if (nodes == null) return error(NOT_FOUND, "unknown channel " + room);
        synchronized (nodes) {
            Node node = nodes.get(id);
            if (node == null) return error(NOT_FOUND, "unknown node " + id + " in channel " + room);
            if (what.equals("stats")) {
                node.p2p += number(req, "p2p");
                node.http += number(req, "http");
                node.share += number(req, "share");
                JsonObject totals = new JsonObject();
                totals.addProperty("p2p", node.p2p);
                totals.addProperty("http", node.http);
                totals.addProperty("share", node.share);
                return ok(totals);
            }
            if (what.equals("tracks")) {
                JsonElement t = req.get("tracks");
                node.tracks = t != null && t.isJsonArray() ? t.getAsJsonArray() : null;
                return ok(null);
            }
            Set<String> exclusions = new HashSet<>();
            JsonElement ex = req.get("exclusions");
            if (ex != null && ex.isJsonArray()) for (JsonElement e : ex.getAsJsonArray()) exclusions.add(e.getAsString());
            JsonElement ri = req.get("request_index");
            Long index = ri == null || ri.isJsonNull() ? null : ri.getAsLong();
            List<Node> holders = new ArrayList<>(), others = new ArrayList<>();
            for (Node n : nodes.values()) {
                if (n.id.equals(id) || exclusions.contains(n.id)) continue;
                (index != null && holds(n, index) ? holders : others).add(n);
            }
            holders.addAll(others);
            JsonArray peers = new JsonArray();
            for (Node n : holders) {
                JsonObject p = new JsonObject();
                p.addProperty("id", n.id);
                peers.add(p);
            }
            JsonObject data = new JsonObject();
            data.add("peers", peers);
            return ok(data);
        }
    }

    static long number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static boolean holds(Node n, long index) {
        if (n.tracks == null) return false;
        for (JsonElement e : n.tracks)
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsLong() == index) return true;
        return false;
    }

    // ---------------------------------------------------------------- signal

    class Signal extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Signal(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
            setDaemon(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            String id = query(resource, "id");
            if (id == null || id.isEmpty()) {
                log("[signal] refused " + resource + ": no id");
                conn.close(1008, "id required");
                return;
            }
            conn.setAttachment(id);
            WebSocket old = sockets.put(id, conn);
            log("[signal] open " + id + " (" + resource + ")" + (old != null ? ", replacing an older socket" : ""));
            if (old != null) old.close(1000, "replaced");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            String from = conn.getAttachment();
            JsonObject msg;
            try {
                msg = JsonParser.parseString(message).getAsJsonObject();
            } catch (RuntimeException e) {
                log("[signal] from " + from + " not JSON, ignored: " + message);
                return;
            }
            JsonElement action = msg.get("action");
            String a = action != null && action.isJsonPrimitive() ? action.getAsString() : "";
            if (a.equals("ping")) {
                conn.send("{\"action\":\"pong\"}");
                log("[signal] ping from " + from + " -> pong");
            } else if (a.equals("signal")) {
                JsonElement toEl = msg.get("to_peer_id");
                String to = toEl != null && toEl.isJsonPrimitive() ? toEl.getAsString() : null;
                WebSocket target = to == null ? null : sockets.get(to);
                JsonObject out = new JsonObject();
                out.addProperty("action", "signal");
                out.addProperty("from_peer_id", from);
                if (msg.has("data")) out.add("data", msg.get("data"));
                boolean sent = false;
                if (target != null && target.isOpen()) {
                    try {
                        target.send(out.toString());
                        sent = true;
                    } catch (RuntimeException ignored) { // closed meanwhile
                    }
                }
                log("[signal] relay " + from + " -> " + to + (sent ? " delivered " : " dropped (not connected) ") + out.get("data"));
            } else {
                log("[signal] from " + from + " unknown action, ignored: " + message);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            String id = conn.getAttachment();
            if (id != null) sockets.remove(id, conn);
            log("[signal] close " + id + " code=" + code + (reason == null || reason.isEmpty() ? "" : " reason=" + reason));
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            if (conn == null) { // the server itself failed, e.g. the port is taken
                failure = e;
                started.countDown();
            }
            log("[signal] error " + (conn == null ? "server" : conn.getAttachment()) + ": " + e);
        }
    }

    static String query(String resource, String key) {
        int q = resource.indexOf('?');
        if (q < 0) return null;
        for (String pair : resource.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(k, StandardCharsets.UTF_8).equals(key))
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
