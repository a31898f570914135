/*
 * Events a Peer reports to its owner: share counts, whole received slices, and the descriptions
 * and candidates to relay to the other side.
 */
package com.zalsario.p2p_engine.task.listener;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface PeerListener {
    void onAddShareCount(int share);

    void onCandidateCreate(String peerId, IceCandidate iceCandidate);

    void onDataReceive(int index, byte[] data);

    void onSdpCreate(String peerId, SessionDescription description);
}
