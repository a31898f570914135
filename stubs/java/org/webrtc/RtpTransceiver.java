// Stand-in for WebRTC's RtpTransceiver (org.webrtc): only named by observer callbacks; media is never carried.
package org.webrtc;

public class RtpTransceiver {
}
