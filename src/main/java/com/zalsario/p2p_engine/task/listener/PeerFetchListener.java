/*
 * Outcome callbacks for one fetch from a peer: data, error or timeout, forwarded by SliceRequest.
 */
package com.zalsario.p2p_engine.task.listener;

public interface PeerFetchListener {
    void onData(byte[] data);

    void onError();

    void onTimeout();
}
