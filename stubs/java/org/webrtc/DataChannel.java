// Stand-in for WebRTC's DataChannel (org.webrtc): one end of a channel whose messages travel over the owning
// PeerConnection's TCP connection on 127.0.0.1. A channel is named by (side that created it, id).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
    public static class Init {
        public int maxRetransmits = -1;
        public int maxRetransmitTimeMs = -1;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    final PeerConnection owner;
    final String label;
    final int id;
    final boolean createdHere;
    final AtomicLong buffered = new AtomicLong();
    volatile boolean closed;
    // observer and pending are only touched on the owner's callback thread, which keeps delivery in order.
    private Observer observer;
    private final List<Buffer> pending = new ArrayList<>();

    DataChannel(PeerConnection owner, String label, int id, boolean createdHere) {
        this.owner = owner;
        this.label = label;
        this.id = id;
        this.createdHere = createdHere;
    }

    // Applied on the callback thread, so queued messages come out first and in order.
    public void registerObserver(Observer o) {
        Runnable apply = () -> {
            observer = o;
            for (Buffer b : pending) {
                o.onMessage(b);
            }
            pending.clear();
        };
        if (owner.onCallbackThread()) {
            apply.run();
        } else {
            owner.post(apply);
        }
    }

    // Copies the remaining bytes now; the write to the socket happens later on the writer thread.
    public boolean send(Buffer buffer) {
        if (closed) {
            return false;
        }
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        return owner.enqueue(PeerConnection.MSG, this, bytes, buffer.binary);
    }

    public long bufferedAmount() {
        return buffered.get();
    }

    public void close() {
        if (!closed) {
            closed = true;
            owner.enqueue(PeerConnection.CLOSE, this, null, false);
            owner.post(this::ended);
        }
    }

    public void dispose() {
        close();
        owner.post(() -> {
            observer = null;
            pending.clear();
        });
    }

    void deliver(Buffer b) {
        if (observer != null) {
            observer.onMessage(b);
        } else if (!closed) {
            pending.add(b);
        }
    }

    void ended() {
        closed = true;
        if (observer != null) {
            observer.onStateChange();
        }
    }
}
