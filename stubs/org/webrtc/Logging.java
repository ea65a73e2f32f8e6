// Stands in for WebRTC's Java API (org.webrtc.Logging): there is no native log to configure.
package org.webrtc;

public class Logging {
    public enum Severity {
        LS_NONE
    }

    public static void enableLogToDebugOutput(Severity severity) {
    }
}
