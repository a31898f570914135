// Stand-in for WebRTC's Logging (org.webrtc): the stand-in writes no native log, so the chosen level is only kept.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    static volatile Severity severity = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity level) {
        severity = level;
    }
}
