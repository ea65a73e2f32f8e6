/*
 * Public fields with defaults: audio and video on, front camera, and capture at 640x480 and 10
 * frames per second.
 */
package io.zenlevik.Peer.Browser;

/**
 * What Peer.getUserMedia acquires. By default audio and video from the front camera.
 */
public class MediaConstraints {
    /**
     * Camera facing.
     */
    public enum CameraPositionEnum {
        FRONT,
        BACK
    }

    public boolean audioFlag = true;
    public boolean videoFlag = true;
    public CameraPositionEnum cameraPosition = CameraPositionEnum.FRONT;
    /**
     * Capture size and frame rate passed to VideoCapturer.startCapture.
     */
    public int maxWidth = 640;
    public int maxHeight = 480;
    public int maxFrameRate = 10;
}
