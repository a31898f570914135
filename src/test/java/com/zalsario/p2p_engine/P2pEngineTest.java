/*
 * Tests the p2p_engine channel against a local HttpServer that serves the playlists stored in
 * files. They cover playlist rewriting and URL resolution, the segment cache, task info, a fetch
 * with no peers, task release and the raw HTTP that ServerResponse writes. Each test gets a fresh
 * server on a free port and a fresh MainActivity. addTask stores a playlist before asking the app
 * to add it, so the app's download finds it.
 */
package com.zalsario.p2p_engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalsario.guoguo.MainActivity;
import com.zalsario.p2p_engine.task.ServerResponse;
import com.zalsario.p2p_engine.task.Task;

import host.DartSide;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2pEngineTest {
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private MainActivity activity;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Unknown paths get an empty body and status 404.
            byte[] body = files.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(files.containsKey(exchange.getRequestURI().getPath()) ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = DartSide.launch();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Object call(String method, Map<String, Object> args) {
        return DartSide.call(activity, DartSide.P2P_ENGINE, method, args);
    }

    private void addTask(String room, String path, String playlist) {
        files.put(path, playlist);
        // addTask must answer true; the same room id may be added again with a new URL.
        assertEquals(true, call("addTask", Map.of("roomId", room, "url", base + path)));
    }

    @Test
    public void getM3U8RewritesSegmentsAndResolvesTheirUrls() {
        addTask("rewrite", "/live/a.m3u8", "#EXTM3U\n#EXTINF:4.0,\nhttp://cdn.test/x/0.ts\n#EXTINF:4.0,\nseg1.ts\n"
                + "#EXTINF:4.0,\n/root/seg2.ts\n#EXT-X-ENDLIST\n");
        // Each segment line becomes its index plus ".ts", while tags and their order stay as they
        // were.
        assertEquals("#EXTM3U\n#EXTINF:4.0,\n0.ts\n#EXTINF:4.0,\n1.ts\n#EXTINF:4.0,\n2.ts\n#EXT-X-ENDLIST\n",
                call("getM3U8", Map.of("roomId", "rewrite")));
        // An absolute segment URL is kept as it is.
        assertEquals("http://cdn.test/x/0.ts", call("getTrackUrl", Map.of("roomId", "rewrite", "index", 0)));
        // A relative name resolves against the playlist's directory, /live/.
        assertEquals(base + "/live/seg1.ts", call("getTrackUrl", Map.of("roomId", "rewrite", "index", 1)));
        // A path starting with / resolves against the server root.
        assertEquals(base + "/root/seg2.ts", call("getTrackUrl", Map.of("roomId", "rewrite", "index", 2)));

        // Adding the room again replaces its playlist: indexes restart at 0 and resolve against
        // b.m3u8's URL.
        addTask("rewrite", "/live/b.m3u8", "#EXTM3U\n#EXTINF:2.0,\nnew.ts\n");
        assertEquals("#EXTM3U\n#EXTINF:2.0,\n0.ts\n", call("getM3U8", Map.of("roomId", "rewrite")));
        assertEquals(base + "/live/new.ts", call("getTrackUrl", Map.of("roomId", "rewrite", "index", 0)));
    }

    @Test
    public void cacheHoldsWhatSetCacheStored() {
        addTask("cache", "/c.m3u8", "#EXTM3U\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n");
        // The playlist is loaded through getM3U8 before any cache call.
        call("getM3U8", Map.of("roomId", "cache"));
        byte[] data = "segment bytes".getBytes(StandardCharsets.UTF_8);
        assertEquals(false, call("cacheExist", Map.of("roomId", "cache", "index", 1)));
        assertEquals(true, call("setCache", Map.of("roomId", "cache", "index", 1, "data", data)));
        assertEquals(true, call("cacheExist", Map.of("roomId", "cache", "index", 1)));
        assertArrayEquals(data, (byte[]) call("getCache", Map.of("roomId", "cache", "index", 1)));
        // The cache is kept per index: storing index 1 leaves index 0 absent.
        assertEquals(false, call("cacheExist", Map.of("roomId", "cache", "index", 0)));
    }

    @Test
    public void getInfoTellsWhatThePlaylistDownloadGot() {
        // An unknown room gets a fixed JSON message rather than null.
        assertEquals("{\"msg\": \"task not exist\"}", call("getInfo", Map.of("roomId", "none")));
        addTask("info", "/page.m3u8", "<html>not a playlist</html>");
        // A body that is not a playlist gives an empty rewritten playlist.
        assertEquals("", call("getM3U8", Map.of("roomId", "info")));
        String info = (String) call("getInfo", Map.of("roomId", "info"));
        assertTrue(info, info.contains("\"code\":200") && info.contains("\"body\":\"\\u003chtml\\u003enot a playlist"));
    }

    @Test
    public void fetchWithNoPeerEndsInAnErrorLoggedToDart() {
        List<Object> messages = new CopyOnWriteArrayList<>();
        // Messages the app sends on the /msg channel are collected here; the handler never
        // replies.
        DartSide.messenger(activity).setMessageHandler(DartSide.P2P_ENGINE + "/msg", (message, reply) -> messages.add(message));
        // enable_debug turns on the log messages this test waits for.
        call("enable_debug", null);
        addTask("lonely", "/l.m3u8", "#EXTM3U\n#EXTINF:4.0,\na.ts\n");
        call("getM3U8", Map.of("roomId", "lonely"));
        call("fetch", Map.of("roomId", "lonely", "index", 0));
        // The error arrives later, so the main looper runs for 200 ms to deliver the log message.
        DartSide.runMainLooper(200);
        assertTrue(messages.toString(), messages.contains(Map.of("type", "log", "msg", "VodLog_d: RoomId: lonely, SliceIndex: 0 Fetch Error")));
    }

    @Test
    public void aReleasedTaskLeavesLaterTasksWorking() {
        // Releasing one task must not break a Task created afterwards; the test passes when
        // neither call throws.
        new Task("released").release();
        new Task("later").release();
    }

    @Test
    public void serverResponseBuildsAWholeResponse() throws InterruptedException {
        ServerResponse response = new ServerResponse();
        response.code(404);
        // "é!" is 3 bytes in UTF-8, because é takes two, hence Content-length:3 rather than the 2
        // characters.
        response.send("text/plain", "é!");
        // getData is read only after countDownLatch opens.
        response.countDownLatch.await();
        // The layout is a status line with its reason phrase, headers with no space after the
        // colon, Connection:close, a blank line, then the body.
        assertEquals("HTTP/1.1 404 Not Found\r\nContent-type:text/plain\r\nContent-length:3\r\nConnection:close\r\n\r\né!",
                new String(response.getData(), StandardCharsets.UTF_8));
    }
}
