// Stands in for WebRTC's Java API (org.webrtc.CameraVideoCapturer): plain, no media.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Camera events; the library passes null.
     */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
