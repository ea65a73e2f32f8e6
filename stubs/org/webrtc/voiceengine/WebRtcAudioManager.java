// Stands in for WebRTC's Java API (org.webrtc.voiceengine.WebRtcAudioManager): no audio, so the OpenSL ES flag has no use.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    /**
     * Ignores the flag in this stub, while WebRTC's class stores it to decide on OpenSL ES use.
     */
    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
    }
}
