package com.zalsario.p2p_engine.task;

import com.zalsario.p2p_engine.task.listener.PeerFetchListener;

/**
 * One pending fetch; PeerManager removes it before calling back, so its listener hears once.
 */
public class SliceRequest {
    private final PeerFetchListener listener;

    SliceRequest(PeerFetchListener listener) {
        this.listener = listener;
    }

    void onData(byte[] data) {
        listener.onData(data);
    }

    void onError() {
        listener.onError();
    }

    void onTimeout() {
        listener.onTimeout();
    }
}
