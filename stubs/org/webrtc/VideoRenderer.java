// Stands in for WebRTC's Java API (org.webrtc.VideoRenderer): ties a view to a video track, no frames.
package org.webrtc;

public class VideoRenderer {
    /**
     * Receives frames in WebRTC; here only a marker for the rendering view.
     */
    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }

    public void dispose() {
    }
}
