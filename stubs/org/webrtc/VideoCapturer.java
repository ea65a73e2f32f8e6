// Stands in for WebRTC's Java API (org.webrtc.VideoCapturer): plain, no media.
package org.webrtc;

public interface VideoCapturer {
    /**
     * Receives captured frames in WebRTC; named by the native declarations only.
     */
    interface CapturerObserver {
    }

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
