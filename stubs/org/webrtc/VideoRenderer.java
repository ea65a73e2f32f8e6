// Stands in for WebRTC's Java API (org.webrtc.VideoRenderer): ties a view to a video track, no frames.
package org.webrtc;

public class VideoRenderer {
    /**
     * Receives frames in WebRTC; here only a marker for the rendering view.
     */
    public interface Callbacks {
    }

    private Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
        callbacks = null;
    }
}
