// Stand-in for WebRTC's PeerConnection (org.webrtc): SDP and ICE are mimicked, and the data channels are carried
// over one TCP connection on 127.0.0.1. The side with the lower token dials the other's candidate port.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * Offer, answer and ICE are only mimicked, with no ICE servers, unlike WebRTC, which runs ICE,
 * DTLS and SCTP. Setting the local description opens a TCP listener on 127.0.0.1. The side whose
 * token sorts lower dials the other's candidate port. Data-channel frames then flow over that one
 * socket.
 */
public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {
        public final String uri;

        IceServer(String uri) {
            this.uri = uri;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(uri);
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onStandardizedIceConnectionChange(IceConnectionState newState);
        void onConnectionChange(PeerConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
        void onTrack(RtpTransceiver transceiver);
    }

    // Frame kinds. Each frame: kind byte, "created by sender" flag, channel id, then a label (OPEN) or
    // a binary flag, a length and the bytes (MSG).
    static final int OPEN = 0, MSG = 1, CLOSE = 2, STOP = -1;
    static final int MAX_MESSAGE_SIZE = 262144;

    private record Frame(int kind, DataChannel channel, byte[] data, boolean binary) {
    }

    private final Observer observer;
    private final String token = UUID.randomUUID().toString();
    private volatile Thread callbackThread;
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> callbackThread = daemon(r, "webrtc-callbacks"));
    private final LinkedBlockingQueue<Frame> outgoing = new LinkedBlockingQueue<>();
    private final Map<Integer, DataChannel> ours = new ConcurrentHashMap<>(), theirs = new ConcurrentHashMap<>();
    private final Object lock = new Object();
    private SessionDescription localDescription, remoteDescription;
    private IceCandidate remoteCandidate;
    private ServerSocket server;
    private Socket socket;
    private boolean dialed, ended;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        // An unset id becomes the number of channels created here so far, whereas WebRTC picks an
        // SCTP stream id from the DTLS role.
        DataChannel channel = new DataChannel(this, label, init.id >= 0 ? init.id : ours.size(), true);
        ours.put(channel.id, channel);
        enqueue(OPEN, channel, null, false); // queued ahead of any message sent on it
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Constraints are ignored and creation always succeeds; WebRTC can report onCreateFailure.
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp())));
    }

    // Setting the local description opens the listening port and reports it as the one candidate.
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        int port = -1;
        synchronized (lock) {
            localDescription = description;
            if (server == null && !ended) {
                try {
                    server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                    port = server.getLocalPort();
                    ServerSocket s = server;
                    daemon(() -> acceptLoop(s), "webrtc-accept").start();
                } catch (IOException e) {
                    post(() -> observer.onConnectionChange(PeerConnectionState.FAILED));
                }
            }
        }
        // Success is posted whatever the description holds, even when the listener could not open,
        // whereas WebRTC validates the SDP and can call onSetFailure.
        post(sdpObserver::onSetSuccess);
        if (port != -1) {
            IceCandidate candidate = new IceCandidate("0", 0, "candidate:1 1 tcp 1 127.0.0.1 " + port + " typ host token " + token);
            post(() -> observer.onIceCandidate(candidate));
            post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        synchronized (lock) {
            remoteDescription = description;
        }
        post(sdpObserver::onSetSuccess);
        maybeDial();
    }

    public SessionDescription getLocalDescription() {
        synchronized (lock) {
            return localDescription;
        }
    }

    // May come before setRemoteDescription: the candidate is kept and used once both are known.
    public boolean addIceCandidate(IceCandidate candidate) {
        String[] f = candidate.sdp.split(" ");
        // Only candidates whose field 8 is the word token are accepted, so standard candidate
        // lines that WebRTC would parse are refused here.
        if (f.length < 10 || !f[8].equals("token")) {
            return false;
        }
        synchronized (lock) {
            remoteCandidate = candidate;
        }
        maybeDial();
        return true;
    }

    public void dispose() {
        shutDown(true);
        callbacks.shutdownNow();
    }

    private String sdp() {
        return "v=0\r\no=- " + token + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=application 9 TCP webrtc-datachannel\r\nc=IN IP4 127.0.0.1\r\na=mid:0\r\n"
                + "a=max-message-size:" + MAX_MESSAGE_SIZE + "\r\n";
    }

    private void maybeDial() {
        String[] f;
        synchronized (lock) {
            if (dialed || ended || remoteDescription == null || remoteCandidate == null) {
                return;
            }
            f = remoteCandidate.sdp.split(" ");
            if (token.compareTo(f[9]) > 0) {
                return; // the other side dials us
            }
            dialed = true;
        }
        daemon(() -> {
            try {
                Socket s = new Socket(InetAddress.getByName("127.0.0.1"), Integer.parseInt(f[5]));
                new DataOutputStream(s.getOutputStream()).writeUTF(f[9]);
                attach(s);
            } catch (IOException | NumberFormatException e) {
                post(() -> observer.onConnectionChange(PeerConnectionState.FAILED));
            }
        }, "webrtc-dial").start();
    }

    private void acceptLoop(ServerSocket ss) {
        try {
            while (true) {
                Socket s = ss.accept();
                try {
                    s.setSoTimeout(5000);
                    if (token.equals(new DataInputStream(s.getInputStream()).readUTF())) {
                        s.setSoTimeout(0);
                        attach(s);
                        return;
                    }
                } catch (IOException e) {
                    // not our peer; keep listening
                }
                quietClose(s);
            }
        } catch (IOException e) {
            // server socket closed
        }
    }

    private void attach(Socket s) throws IOException {
        synchronized (lock) {
            if (socket != null || ended) {
                quietClose(s);
                return;
            }
            socket = s;
            quietClose(server);
        }
        s.setTcpNoDelay(true);
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
        daemon(() -> readLoop(s), "webrtc-reader").start();
        daemon(() -> writeLoop(s), "webrtc-writer").start();
    }

    private void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 1 << 16));
            while (true) {
                int kind = in.readByte();
                Map<Integer, DataChannel> map = in.readBoolean() ? theirs : ours;
                int id = in.readInt();
                if (kind == OPEN) {
                    DataChannel channel = new DataChannel(this, in.readUTF(), id, false);
                    theirs.put(id, channel);
                    post(() -> observer.onDataChannel(channel));
                } else if (kind == MSG) {
                    boolean binary = in.readBoolean();
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    DataChannel channel = map.get(id);
                    if (channel != null) {
                        DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(bytes), binary);
                        post(() -> channel.deliver(buffer));
                    }
                } else if (map.get(id) != null) {
                    post(map.get(id)::ended);
                }
            }
        } catch (IOException e) {
            shutDown(false);
        }
    }

    private void writeLoop(Socket s) {
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 1 << 16));
            while (true) {
                Frame f = outgoing.take();
                if (f.kind() == STOP) {
                    return;
                }
                out.writeByte(f.kind());
                out.writeBoolean(f.channel().createdHere);
                out.writeInt(f.channel().id);
                if (f.kind() == OPEN) {
                    out.writeUTF(f.channel().label);
                } else if (f.kind() == MSG) {
                    out.writeBoolean(f.binary());
                    out.writeInt(f.data().length);
                    out.write(f.data());
                }
                out.flush();
                if (f.kind() == MSG) {
                    f.channel().buffered.updateAndGet(v -> Math.max(0, v - f.data().length));
                }
            }
        } catch (IOException | InterruptedException e) {
            shutDown(false);
        }
    }

    // Frames wait here until the connection is up; refused once the connection has ended.
    boolean enqueue(int kind, DataChannel channel, byte[] data, boolean binary) {
        synchronized (lock) {
            if (ended) {
                return false;
            }
            if (kind == MSG) {
                channel.buffered.addAndGet(data.length);
            }
            outgoing.add(new Frame(kind, channel, data, binary));
            return true;
        }
    }

    boolean onCallbackThread() {
        return Thread.currentThread() == callbackThread;
    }

    void post(Runnable task) {
        try {
            callbacks.execute(task);
        } catch (RejectedExecutionException e) {
            // disposed
        }
    }

    private void shutDown(boolean disposing) {
        synchronized (lock) {
            if (ended) {
                return;
            }
            ended = true;
            outgoing.clear();
            outgoing.add(new Frame(STOP, null, null, false));
            quietClose(socket);
            quietClose(server);
        }
        List<DataChannel> all = new ArrayList<>(ours.values());
        all.addAll(theirs.values());
        for (DataChannel channel : all) {
            channel.closed = true;
            channel.buffered.set(0);
            post(channel::ended);
        }
        if (!disposing) {
            post(() -> observer.onConnectionChange(PeerConnectionState.DISCONNECTED));
        }
    }

    private static void quietClose(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
