// Stand-in for WebRTC's CandidatePairChangeEvent (org.webrtc): only named by an observer callback; never raised.
package org.webrtc;

public class CandidatePairChangeEvent {
}
