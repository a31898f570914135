/*
 * Coordinates peer-to-peer slice fetching for one room. It registers with an HTTP tracker to get a
 * peer id and report intervals, opens a signaling WebSocket, and keeps Peer objects keyed by
 * remote peer id. fetch() stores a SliceRequest per slice index and asks every peer holding that
 * slice; the request ends through onDataReceive, a 10-second timeout, or an immediate error when
 * no peer has it. Socket signals are routed to peers, and the PeerListener callbacks send local
 * SDP and candidates back out. Timers keep the socket pinged and report stats and tracks;
 * release() stops them and sets released so the next fetch registers again.
 */
package com.zalsario.p2p_engine.task;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.zalsario.p2p_engine.P2pEngine;
import com.zalsario.p2p_engine.VodLog;
import com.zalsario.p2p_engine.task.bean.PeerInfo;
import com.zalsario.p2p_engine.task.listener.PeerFetchListener;
import com.zalsario.p2p_engine.task.listener.PeerListener;
import com.zalsario.p2p_engine.task.utils.HttpUtils;
import com.zalsario.p2p_engine.task.utils.SignalToolUtils;
import com.zalsario.p2p_engine.task.utils.TrackerToolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

public class PeerManager implements PeerListener {
    /**
     * Sent as the tracker channel, placed in every tracker URL and passed to each new Peer.
     */
    String room_id;
    /**
     * Id the tracker returned in requestTrackerInit. It is null before registration and after
     * release(), and refreshCandidate treats null as a reason to register from scratch.
     */
    private String peerId;
    /**
     * Read, replaced and cancelled only inside webSocketLock, so sends, connectSignalServer and
     * release() work on a consistent reference.
     */
    WebSocket webSocket;
    /**
     * Filled once in the constructor and handed to every Peer.init call.
     */
    List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * Concurrent map, because timer threads, WebSocket callbacks and fetch iterate it while others
     * add or remove peers.
     */
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    PeerConnectionFactory mPeerConnectionFactory;
    /**
     * Set in onOpen and cleared on failure, close or release. addPeerId initialises a new peer
     * only while this is true, and the keep-alive timer releases the manager when it is false.
     */
    boolean webSocketConnected = false;
    final Object webSocketLock = new Object();
    /**
     * Pending requests, one per slice index; a second fetch of the same index replaces the first.
     * Every completion path removes the entry under sliceRequestsLock and runs the callback after
     * unlocking, so each request completes at most once.
     */
    private final Map<Integer, SliceRequest> sliceRequests = new HashMap<>();
    private final ReentrantLock sliceRequestsLock = new ReentrantLock();
    private final String tracker_base_url;
    /**
     * Time of the last candidate refresh, used to throttle refreshCandidate.
     */
    long refreshCandidateTimeStamp = 0L;
    private Timer keepLiveTimer = new Timer();
    private Timer trackReportTimer = new Timer();
    private Timer tracksTimer = new Timer();
    /**
     * The p2p, http and share counters grow through the synchronized add methods. After a
     * successful stats report, the reported amounts are subtracted.
     */
    private int p2pCount = 0;
    private int httpCount = 0;
    private int shareCount = 0;
    /**
     * Starts true, so the first fetch triggers tracker registration. It becomes false once
     * requestTrackerInit parses a tracker response.
     */
    boolean released = true;
    /**
     * The stats timer releases everything when no fetch has arrived for four report intervals.
     */
    long lastFetchTimeStamp = System.currentTimeMillis();
    /**
     * Both intervals are in milliseconds. These defaults hold until the tracker answers; its
     * values are floored at 30 s and 10 s.
     */
    private int trackerReportInterval = 30000;
    private int tracksInterval = 10000;
    /**
     * initLock serialises init(). reportLock keeps at most one stats upload in flight.
     */
    private final ReentrantLock initLock = new ReentrantLock();
    private final ReentrantLock reportLock = new ReentrantLock();

    WebSocketListener webSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
            VodLog.d("WebSocket onOpen");
            webSocketConnected = true;
            initPeer();
            super.onOpen(webSocket, response);
        }

        @Override
        public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
            VodLog.d("Websocket Message: " + text);
            // Only messages whose action is "signal" are acted on. Any other action, or an unknown
            // signal type, is only logged.
            if ("signal".equals(SignalToolUtils.getAction(text))) {
                String type = SignalToolUtils.getSignalType(text);
                if (type != null) {
                    switch (type) {
                        case "offer":
                            setOffer(SignalToolUtils.getSignalFromPeerId(text), SignalToolUtils.getSignalOfferSdp(text));
                            break;
                        case "answer":
                            setAnswer(SignalToolUtils.getSignalFromPeerId(text), SignalToolUtils.getSignalAnswerSdp(text));
                            break;
                        case "candidate":
                            addIceCandidates(SignalToolUtils.getSignalFromPeerId(text), SignalToolUtils.getSignalCandidate(text));
                            break;
                    }
                }
            }
            super.onMessage(webSocket, text);
        }

        @Override
        public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
            super.onMessage(webSocket, bytes);
        }

        @Override
        public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            super.onClosing(webSocket, code, reason);
        }

        @Override
        public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, Response response) {
            VodLog.d("WebSocket onFailure" + t);
            // Clearing the flag makes the next keep-alive tick call release().
            webSocketConnected = false;
            super.onFailure(webSocket, t, response);
        }

        @Override
        public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            VodLog.d("WebSocket onClosed");
            webSocketConnected = false;
            super.onClosed(webSocket, code, reason);
        }
    };

    /**
     * Registration is posted to the engine thread first, so it can run while the WebRTC factory is
     * still being built. The six STUN servers are added last.
     */
    PeerManager(String room_id) {
        this.room_id = room_id;
        tracker_base_url = P2pEngine.getTrackerServer();
        initTracker();

        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(P2pEngine.getApplication()).setEnableInternalTracer(true).createInitializationOptions());
        this.mPeerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR);

        this.iceServers.add(PeerConnection.IceServer.builder("stun://stun.xten.com:3478").createIceServer());
        this.iceServers.add(PeerConnection.IceServer.builder("stun://stun.l.google.com:19302").createIceServer());
        this.iceServers.add(PeerConnection.IceServer.builder("stun://stun1.l.google.com:19302").createIceServer());
        this.iceServers.add(PeerConnection.IceServer.builder("stun://stun2.l.google.com:19302").createIceServer());
        this.iceServers.add(PeerConnection.IceServer.builder("stun://stun3.l.google.com:19302").createIceServer());
        this.iceServers.add(PeerConnection.IceServer.builder("stun://stun4.l.google.com:19302").createIceServer());
    }

    /**
     * Removes the request under the lock and calls onTimeout after unlocking. If data or an error
     * already removed the request, this does nothing.
     */
    private void timeoutSliceRequest(int index) {
        sliceRequestsLock.lock();
        SliceRequest sliceRequest = sliceRequests.get(index);
        if (sliceRequest != null) {
            sliceRequests.remove(index);
            sliceRequestsLock.unlock();
            sliceRequest.onTimeout();
        } else {
            sliceRequestsLock.unlock();
        }
    }

    /**
     * Runs on P2pEngine.thread. Intervals from the tracker are in seconds and are clamped: 5
     * becomes 30000 ms for reports, 45 becomes 45000 ms. With a peer id it starts init() and an
     * unindexed candidate refresh.
     */
    private void requestTrackerInit(String json, Map<String, String> headers, String url) {
        // Each fetch before the first answer queues another request; only the first one registers.
        if (!released) {
            return;
        }
        try {
            VodLog.d("Tracker Init Request Body: " + json);
            VodLog.d("Tracker Report Request Headers: " + new Gson().toJson(headers));
            Response response = HttpUtils.post(url, json, headers);
            // An empty body or an exception leaves released true, so a later fetch tries
            // registration again.
            if (response.body() == null) {
                return;
            }
            JSONObject object = new JSONObject(response.body().string());
            VodLog.d("Tracker Init Response: " + object);
            int interval = TrackerToolUtils.getTrackerReportInterval(object);
            if (interval < 30) interval = 30;
            trackerReportInterval = interval * 1000;
            interval = TrackerToolUtils.getTracksReportInterval(object);
            if (interval < 10) interval = 10;
            tracksInterval = interval * 1000;
            peerId = TrackerToolUtils.getPeerId(object);
            if (peerId != null) {
                init();
                refreshCandidate(-1);
            }
            // Set even when no peer id came back. In that case the next refreshCandidate call
            // releases and registers again.
            released = false;
        } catch (IOException | JSONException e) {
            VodLog.d("Tracker Init Error: " + e);
        }
    }

    /**
     * Sends {"action":"ping"} as a keep-alive. It is dropped when no socket exists.
     */
    private void createPing() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "ping");
        synchronized (webSocketLock) {
            if (webSocket != null) {
                webSocket.send(new Gson().toJson(map));
            }
        }
    }

    /**
     * Each returned peer id is added as a client. Ids already in peers are skipped by addPeerId.
     */
    private void requestCandidates(String json, Map<String, String> headers, String url) {
        try {
            VodLog.d("Candidates Init Request Body: " + json);
            VodLog.d("Candidates Init Request Headers: " + new Gson().toJson(headers));
            Response response = HttpUtils.post(url, json, headers);
            if (response.body() == null) {
                return;
            }
            JSONObject object = new JSONObject(response.body().string());
            VodLog.d("Candidates Init Response: " + object);
            List<PeerInfo> peerInfoList = TrackerToolUtils.getPeerInfoList(object);
            if (peerInfoList == null || peerInfoList.size() == 0) return;
            for (int s = 0; s < peerInfoList.size(); s++) {
                addPeerId(peerInfoList.get(s).getId(), true);
            }
        } catch (IOException | JSONException e) {
            VodLog.d("Candidates Init Error: " + e);
        }
    }

    /**
     * Skips when already registered. The HTTP call is posted to the engine thread so the caller,
     * for example fetch, never blocks on the network.
     */
    private void initTracker() {
        if (!released) {
            return;
        }
        String url = tracker_base_url + "/v1/channel";
        Map<String, String> data = new HashMap<>();
        data.put("channel", room_id);
        String json = new Gson().toJson(data);
        Map<String, String> headers = new HashMap<>();
        headers.put("version", P2pEngine.version);
        new Handler(P2pEngine.thread.getLooper()).post(() -> requestTrackerInit(json, headers, url));
    }

    private void refreshCandidate(int index) {
        // Throttle based on elapsed milliseconds. If getCandidateTimeout() were 5000 and the last
        // refresh was 3000 ms ago, this call does nothing.
        if (System.currentTimeMillis() - refreshCandidateTimeStamp < P2pEngine.getCandidateTimeout()) {
            return;
        }
        refreshCandidateTimeStamp = System.currentTimeMillis();
        if (peerId == null) {
            release();
            initTracker();
            return;
        }
        String url = tracker_base_url + "/v1/channel/" + room_id + "/node/" + peerId + "/peers";
        Map<String, Object> data = new HashMap<>();
        // Ids already held in peers are sent as exclusions.
        data.put("exclusions", peers.keySet());
        // -1 means no slice is attached; fetch passes the slice index that no peer had.
        if (index != -1) {
            data.put("request_index", index);
        }
        String json = new Gson().toJson(data);
        Map<String, String> headers = new HashMap<>();
        headers.put("version", P2pEngine.version);
        new Handler(P2pEngine.thread.getLooper()).post(() -> requestCandidates(json, headers, url));
    }

    /**
     * Synchronized on this, the same monitor the stats report uses when it subtracts reported
     * counts.
     */
    synchronized void addHttpCount(int count) {
        httpCount += count;
    }

    void addIceCandidates(String peerId, IceCandidate iceCandidate) {
        Peer peer = peers.get(peerId);
        if (peer != null) {
            peer.addIceCandidates(iceCandidate);
        }
    }

    synchronized void addP2pCount(int count) {
        p2pCount += count;
    }

    /**
     * Duplicate ids are ignored. A peer added before the socket opens is stored uninitialised and
     * later set up by initPeer, which always passes true for isClient.
     */
    void addPeerId(String peerId, boolean isClient) {
        if (peers.get(peerId) != null) {
            return;
        }
        Peer peer = new Peer(room_id, peerId);
        peers.put(peerId, peer);
        if (webSocketConnected) {
            peer.init(mPeerConnectionFactory, iceServers, this, isClient);
        }
    }

    synchronized void addShareCount(int count) {
        shareCount += count;
    }

    void autoCleanTask() {
        for (Map.Entry<String, Peer> entry : peers.entrySet()) {
            entry.getValue().autoCleanTask();
        }
    }

    /**
     * Any existing socket is cancelled first. A new one is opened only when a peer id is known,
     * and that id is carried in the URL. The connection completes asynchronously;
     * webSocketConnected turns true only in onOpen.
     */
    void connectSignalServer() {
        synchronized (webSocketLock) {
            if (webSocket != null) {
                webSocket.cancel();
                webSocket = null;
            }
        }
        if (peerId != null) {
            String url_str = P2pEngine.getSignalServer() + "/?id=" + peerId + "&p=web";
            VodLog.d("Signal Url: " + url_str);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .pingInterval(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
            Request request = new Request.Builder().url(url_str).build();
            VodLog.d("Signal Server OkHttpClient init end!");
            synchronized (webSocketLock) {
                webSocket = client.newWebSocket(request, webSocketListener);
            }
            VodLog.d("Signal Server Connecting!");
        }
    }

    void fetch(int slice_index, PeerFetchListener listener) {
        lastFetchTimeStamp = System.currentTimeMillis();
        boolean refresh = false;
        // While released, registration is only started and refresh stays false, so a miss on this
        // call does not ask the tracker for candidates.
        if (released) {
            initTracker();
        } else {
            refresh = true;
        }
        this.sliceRequestsLock.lock();
        this.sliceRequests.put(slice_index, new SliceRequest(listener));
        this.sliceRequestsLock.unlock();
        boolean hit = false;
        // Every peer that reports the slice is asked for it. The first delivery completes the
        // request, and later ones find nothing in onDataReceive.
        for (Map.Entry<String, Peer> entry : this.peers.entrySet()) {
            Peer peer = entry.getValue();
            if (peer.hasSlice(slice_index)) {
                peer.fetch(slice_index);
                hit = true;
            }
        }
        // On a miss, the request is removed and failed at once, after optionally asking the
        // tracker for peers that hold this index.
        if (!hit) {
            if (refresh) refreshCandidate(slice_index);
            this.sliceRequestsLock.lock();
            SliceRequest sliceRequest = this.sliceRequests.get(slice_index);
            if (sliceRequest != null) {
                this.sliceRequests.remove(slice_index);
                this.sliceRequestsLock.unlock();
                sliceRequest.onError();
            } else {
                this.sliceRequestsLock.unlock();
            }
        } else {
            // Fail the request if no peer has delivered the slice within 10 seconds
            new Handler(P2pEngine.thread.getLooper()).postDelayed(() -> {
                timeoutSliceRequest(slice_index);
            }, 10000);
        }
    }

    /**
     * Each timer is cancelled and recreated, so calling init() again does not leave duplicate
     * schedules. Exceptions are swallowed, and the finally block always unlocks and initialises
     * the peers.
     */
    void init() {
        try {
            initLock.lock();
            connectSignalServer();
            if (keepLiveTimer != null) {
                keepLiveTimer.cancel();
                keepLiveTimer = null;
            }
            keepLiveTimer = new Timer();
            // First run after 30 s, then every 45 s. It pings while connected and releases the
            // manager otherwise.
            keepLiveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!webSocketConnected) {
                        VodLog.e("Signal Server don't connected, release PeerManager!");
                        release();
                    } else {
                        createPing();
                    }
                }
            }, 30000, 45000);
            if (trackReportTimer != null) {
                trackReportTimer.cancel();
                trackReportTimer = null;
            }
            trackReportTimer = new Timer();
            trackReportTimer.schedule(new TimerTask() {
                // Snapshots the counters and sends only the non-zero ones. Only a response code of
                // 20000 subtracts the snapshot, so counts added during the request survive: a
                // snapshot of 5 with 2 more added meanwhile leaves p2pCount at 2.
                private void reportStats() {
                    try {
                        reportLock.lock();
                        String url = tracker_base_url + "/v1/channel/" + room_id + "/node/" + peerId + "/stats";
                        Map<String, Integer> data = new HashMap<>();
                        int p2p = p2pCount;
                        int http = httpCount;
                        int share = shareCount;
                        if (p2p != 0) {
                            data.put("p2p", p2p);
                        }
                        if (http != 0) {
                            data.put("http", http);
                        }
                        if (share != 0) {
                            data.put("share", share);
                        }
                        String json = new Gson().toJson(data);
                        VodLog.d("Tracker Report Request Body: " + json);
                        Map<String, String> headers = new HashMap<>();
                        headers.put("version", P2pEngine.version);
                        VodLog.d("Tracker Report Request Header: " + new Gson().toJson(headers));
                        Response response = HttpUtils.post(url, json, headers);
                        if (response.body() == null) {
                            return;
                        }
                        JSONObject object = new JSONObject(response.body().string());
                        VodLog.d("Tracker Report Response: " + object);
                        if (object.getInt("code") == 20000) {
                            synchronized (PeerManager.this) {
                                p2pCount -= p2p;
                                httpCount -= http;
                                shareCount -= share;
                            }
                        }
                    } catch (IOException | JSONException e) {
                        VodLog.d("Tracker Report Error: " + e);
                    } finally {
                        reportLock.unlock();
                    }
                }

                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    // With a 30000 ms interval, 120000 ms without a fetch releases the manager.
                    if (now - lastFetchTimeStamp > trackerReportInterval * 4L) {
                        release();
                        return;
                    }
                    // Skips this tick while the previous upload still holds the lock. The upload
                    // runs on its own thread so slow HTTP does not stall the timer.
                    if (reportLock.isLocked()) {
                        return;
                    }
                    new Thread(this::reportStats).start();
                }
            }, trackerReportInterval, trackerReportInterval);
            if (tracksTimer != null) {
                tracksTimer.cancel();
                tracksTimer = null;
            }
            tracksTimer = new Timer();
            tracksTimer.schedule(new TimerTask() {
                // Posts P2pEngine.getListJson(room_id) under "tracks". The response is only
                // logged, and nothing here depends on it.
                private void reportTracks() {
                    try {
                        String url = tracker_base_url + "/v1/channel/" + room_id + "/node/" + peerId + "/tracks";
                        Map<String, Object> data = new HashMap<>();
                        data.put("tracks", P2pEngine.getListJson(room_id));
                        String json = new Gson().toJson(data);
                        VodLog.d("Tracks Report Request Body: " + json);
                        Map<String, String> headers = new HashMap<>();
                        headers.put("version", P2pEngine.version);
                        VodLog.d("Tracks Report Request Header: " + new Gson().toJson(headers));
                        Response response = HttpUtils.post(url, json, headers);
                        if (response.body() == null) {
                            return;
                        }
                        JSONObject object = new JSONObject(response.body().string());
                        VodLog.d("Tracks Report Response: " + object);
                    } catch (IOException | JSONException e) {
                        VodLog.d("Tracker Report Error: " + e);
                    }
                }

                @Override
                public void run() {
                    new Thread(this::reportTracks).start();
                }
            }, tracksInterval, tracksInterval);
        } catch (Exception exception) {

        } finally {
            initLock.unlock();
            initPeer();
        }
    }

    /**
     * Initialises every held peer with isClient true. It is called from onOpen and at the end of
     * init().
     */
    void initPeer() {
        for (Map.Entry<String, Peer> entry : peers.entrySet()) {
            Peer peer = entry.getValue();
            peer.init(mPeerConnectionFactory, iceServers, this, true);
        }
    }

    @Override
    public void onAddShareCount(int share) {
        addShareCount(share);
    }

    @Override
    public void onCandidateCreate(String peerId, IceCandidate iceCandidate) {
        // Wraps the local candidate in a "signal" message addressed to the given peer. The message
        // is dropped if no socket exists.
        Map<String, Object> payload = new HashMap<>();
        payload.put("action", "signal");
        payload.put("to_peer_id", peerId);
        Map<String, Object> data = new HashMap<>();
        data.put("type", "candidate");
        Map<String, Object> candidate = new HashMap<>();
        candidate.put("candidate", iceCandidate.sdp);
        candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
        candidate.put("sdpMid", iceCandidate.sdpMid);
        data.put("candidate", candidate);
        payload.put("data", data);
        String json = new Gson().toJson(payload);
        synchronized (webSocketLock) {
            if (webSocket != null) {
                webSocket.send(json);
            }
        }
    }

    @Override
    public void onDataReceive(int index, byte[] data) {
        // Completes and removes the pending request. Late copies of the same index from other
        // peers, or data arriving after a timeout, find no entry and are ignored.
        this.sliceRequestsLock.lock();
        SliceRequest sliceRequest = this.sliceRequests.get(index);
        if (sliceRequest != null) {
            this.sliceRequests.remove(index);
            this.sliceRequestsLock.unlock();
            sliceRequest.onData(data);
        } else {
            this.sliceRequestsLock.unlock();
        }
    }

    @Override
    public void onSdpCreate(String peerId, SessionDescription description) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("action", "signal");
        payload.put("to_peer_id", peerId);
        Map<String, Object> data = new HashMap<>();
        // Any type other than OFFER is labelled "answer".
        data.put("type", description.type == SessionDescription.Type.OFFER ? "offer" : "answer");
        data.put("sdp", description.description);
        payload.put("data", data);
        String json = new Gson().toJson(payload);
        synchronized (webSocketLock) {
            if (webSocket != null) {
                webSocket.send(json);
            }
        }
    }

    /**
     * Clearing peerId and setting released means the next fetch() re-registers with the tracker.
     * Peers are removed through the iterator while iterating.
     */
    void release() {
        VodLog.d("PeerManager released!");
        // The flag is set and the peer id cleared before teardown, so fetch and refreshCandidate
        // see the released state right away.
        released = true;
        peerId = null;
        if (keepLiveTimer != null) {
            keepLiveTimer.cancel();
            keepLiveTimer = null;
        }
        if (trackReportTimer != null) {
            trackReportTimer.cancel();
            trackReportTimer = null;
        }
        if (tracksTimer != null) {
            tracksTimer.cancel();
            tracksTimer = null;
        }
        synchronized (webSocketLock) {
            if (webSocket != null) {
                webSocket.cancel();
                webSocket = null;
                // The connected flag is cleared here only when a socket existed. Otherwise it
                // keeps the value set by the listener callbacks.
                webSocketConnected = false;
            }
        }
        Iterator<Map.Entry<String, Peer>> iterator = peers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Peer> entry = iterator.next();
            Peer peer = entry.getValue();
            peer.release();
            iterator.remove();
        }
    }

    /**
     * Answers for unknown peers are ignored.
     */
    void setAnswer(String peerId, SessionDescription description) {
        Peer peer = peers.get(peerId);
        if (peer != null) {
            peer.setAnswer(description);
        }
    }

    /**
     * Only an offer from a peer not yet held creates a peer with isClient false. If the socket is
     * connected, that peer is initialised before the offer is applied. Offers from peers already
     * held are ignored.
     */
    void setOffer(String peerId, SessionDescription description) {
        if (peers.get(peerId) == null) {
            addPeerId(peerId, false);
            Peer peer = peers.get(peerId);
            if (peer != null) {
                peer.setOffer(description);
            }
        }
    }
}
