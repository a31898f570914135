/*
 * End-to-end test against the tracker and signal servers that Servers starts on ports 8087 and
 * 8088. The app must first fetch its config and turn p2p on. Then a web client joins a room over
 * the signal WebSocket, and adding a task and fetching must register the app as a node and relay
 * an offer to that client. Finally the tracker's peer list for the web client must hold only the
 * app's node.
 */
package com.zalsario.p2p_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsario.guoguo.MainActivity;
import com.zalsario.p2p_engine.task.utils.HttpUtils;

import host.DartSide;
import host.Servers;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerAndSignalTest {
    /**
     * The tracker base URL; its port is the first one given to Servers.start.
     */
    private static final String TRACKER = "http://tracker.example:8087";
    private Servers servers;

    @Before
    public void start() throws Exception {
        servers = Servers.start(8087, 8088);
    }

    @After
    public void stop() {
        servers.stop();
    }

    private static JSONObject post(String path, String json) throws Exception {
        // try-with-resources closes the response, since HttpUtils leaves that to the caller.
        try (Response response = HttpUtils.post(TRACKER + path, json)) {
            return new JSONObject(response.body().string());
        }
    }

    @Test
    public void theAppTakesTheConfigRegistersAndOffersToTheRoomsNodes() throws Exception {
        MainActivity activity = DartSide.launch();
        // Polls getEnable up to 100 times, 100 ms apart (about 10 s), because the config is
        // applied after launch rather than during it.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(DartSide.call(activity, DartSide.P2P_ENGINE, "getEnable", null)); i++) {
            Thread.sleep(100);
        }
        assertEquals(true, DartSide.call(activity, DartSide.P2P_ENGINE, "getEnable", null));

        // The web client joins the channel first and takes its node id from data.id.
        String first = post("/v1/channel", "{\"channel\": \"signal-room\"}").getJSONObject("data").getString("id");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        CountDownLatch open = new CountDownLatch(1);
        // The client connects with its id and p=web. The test waits for the socket to open before
        // the app acts, so no relayed message is missed.
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://signal.example:8088/?id=" + first + "&p=web").build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        open.countDown();
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        received.add(text);
                    }
                });
        assertTrue(open.await(10, TimeUnit.SECONDS));

        // Only the room id matters here; nothing in this test serves the playlist URL.
        DartSide.call(activity, DartSide.P2P_ENGINE, "addTask", Map.of("roomId", "signal-room", "url", "http://127.0.0.1:9/live.m3u8"));
        // Fetches while the registration is pending register the app no second time.
        DartSide.call(activity, DartSide.P2P_ENGINE, "fetch", Map.of("roomId", "signal-room", "index", 0));
        DartSide.call(activity, DartSide.P2P_ENGINE, "fetch", Map.of("roomId", "signal-room", "index", 0));
        JSONObject signal;
        // Other relayed messages, such as candidates, are skipped until an offer arrives; a 30 s
        // gap with nothing fails the test.
        do {
            String next = received.poll(30, TimeUnit.SECONDS);
            assertTrue("no offer relayed", next != null);
            signal = new JSONObject(next);
        } while (!"offer".equals(signal.getJSONObject("data").optString("type")));
        assertEquals("signal", signal.getString("action"));
        // The offer's SDP must include a=max-message-size, an attribute of the data-channel
        // section, so the app offered a data channel.
        assertTrue(signal.getJSONObject("data").getString("sdp").contains("a=max-message-size:"));
        // from_peer_id is the app's node id as the signal server relays it.
        String appNode = signal.getString("from_peer_id");
        // With no exclusions, the web client's peer list must hold exactly the app's node,
        // registered once despite the two fetches.
        JSONObject peers = post("/v1/channel/signal-room/node/" + first + "/peers", "{\"exclusions\": []}");
        assertEquals(1, peers.getJSONObject("data").getJSONArray("peers").length());
        assertEquals(appNode, peers.getJSONObject("data").getJSONArray("peers").getJSONObject(0).getString("id"));
        socket.close(1000, null);
    }
}
