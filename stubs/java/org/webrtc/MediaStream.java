// Stand-in for WebRTC's MediaStream (org.webrtc): only named by observer callbacks; media is never carried.
package org.webrtc;

public class MediaStream {
}
