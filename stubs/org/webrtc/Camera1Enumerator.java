// Stands in for WebRTC's Java API (org.webrtc.Camera1Enumerator): one front and one back stand-in camera, no media.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    /**
     * Fixed names whatever hardware exists; WebRTC lists the device's real cameras.
     */
    private static final String FRONT = "Camera 0, Facing front";
    private static final String BACK = "Camera 1, Facing back";

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) {
            return null;
        }
        return new Capturer(deviceName);
    }

    /**
     * Keeps the device and whether it captures; switchCamera moves to the other device.
     */
    private static final class Capturer implements CameraVideoCapturer {
        private String deviceName;
        private boolean capturing;

        Capturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            // Only a flag; no camera opens, unlike WebRTC.
            capturing = true;
        }

        @Override
        public synchronized void stopCapture() throws InterruptedException {
            capturing = false;
        }

        @Override
        public synchronized void dispose() {
            capturing = false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            boolean front;
            synchronized (this) {
                if (!capturing) {
                    switchEventsHandler.onCameraSwitchError("Camera is not capturing");
                    return;
                }
                deviceName = FRONT.equals(deviceName) ? BACK : FRONT;
                front = FRONT.equals(deviceName);
            }
            // Reported at once on the caller's thread; WebRTC reports later from its camera
            // thread.
            switchEventsHandler.onCameraSwitchDone(front);
        }
    }
}
