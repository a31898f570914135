// Stand-in for WebRTC's Logging (org.webrtc): the stand-in writes no native log, so the chosen level is not used.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    public static void enableLogToDebugOutput(Severity level) {
    }
}
