// Stands in for WebRTC's Java API (org.webrtc.Logging): keeps the chosen severity; there is no native log.
package org.webrtc;

public class Logging {
    public enum Severity {
        LS_NONE
    }

    private static Severity severity;

    public static void enableLogToDebugOutput(Severity severity) {
        Logging.severity = severity;
    }
}
