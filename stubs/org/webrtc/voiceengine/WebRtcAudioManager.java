// Stands in for WebRTC's Java API (org.webrtc.voiceengine.WebRtcAudioManager): keeps the OpenSL ES flag; no audio.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static boolean blacklistDeviceForOpenSLESUsage;

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
