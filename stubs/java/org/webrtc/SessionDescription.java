// Stand-in for WebRTC's SessionDescription (org.webrtc): a typed SDP-like text as produced by the stand-in PeerConnection.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
