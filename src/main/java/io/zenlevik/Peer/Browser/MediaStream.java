package io.zenlevik.Peer.Browser;

import android.util.SparseArray;

import io.zenlevik.Peer.Peer;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Local and remote media(audio/video) data container object
 */
public final class MediaStream {
    /**
     * Wraps a native stream. Canvases attached to each track index are recorded so dispose() can
     * detach them. A local stream also owns its VideoCapturer.
     */
    private static final String TAG = "ZenleVikAndroid_" + MediaStream.class.getSimpleName();

    //================================================================================
    // Native
    //================================================================================
    private native boolean nativeAddVideoRenderer(VideoRenderer videoRenderer, int trackIndex);
    private native void nativeClose();
    private native void nativeDispose();
    private native void nativeFinalize();
    private native int nativeGetAudioTracks();
    private native boolean nativeGetEnableAudioTrack(int trackIndex);
    private native boolean nativeGetEnableVideoTrack(int trackIndex);
    private native String nativeGetLabel();
    private native String nativeGetPeerId();
    private native int nativeGetVideoTracks();
    private native void nativeInitialize();
    private native boolean nativeRemoveVideoRenderer(VideoRenderer videoRenderer, int trackIndex);
    private native void nativeSetEnableAudioTrack(int trackIndex, boolean enable);
    private native void nativeSetEnableVideoTrack(int trackIndex, boolean enable);

    //================================================================================
    // Methods
    //================================================================================
    private volatile long nativeContext; // pointer to native object
    private boolean isRemote = false; // remote/local stream flag
    private EglBase localEglbase; // managed object for local stream
    private EglBase remoteEglbase; // managed object for remote stream
    /**
     * Key is the track index; the value lists the canvases rendering that track, in attach order.
     */
    private final SparseArray<LinkedList<Canvas>> videoRenderers = new SparseArray<>(); // managed objects
    private Peer provider;
    private VideoCapturer videoCapturer; // managed object for local stream

    private MediaStream() {}

    /**
     * Constructor (without capturer)
     *
     * @param peerProvider
     * @param ctxPtr
     * @param isRemoteObject
     */
    MediaStream(Peer peerProvider, long ctxPtr, boolean isRemoteObject) {
        this(peerProvider, ctxPtr, null, isRemoteObject);
    }

    /**
     * Constructor
     *
     * @param peerProvider
     * @param ctxPtr
     * @param captureProvider
     * @param isRemoteObject
     */
    public MediaStream(Peer peerProvider, long ctxPtr, VideoCapturer captureProvider, boolean isRemoteObject) {
        // system init
        provider = peerProvider;
        nativeContext = ctxPtr;
        isRemote = isRemoteObject;
        nativeInitialize();

        // dispose() stops and disposes the capturer.
        videoCapturer = captureProvider;
    }

    /**
     * This and the other obsoleted track and source setters always throw RuntimeException.
     */
    public boolean addAudioTrack(AudioTrack value) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * Add videoRenderer from canvas
     *
     * @param targetCanvas
     * @param trackIndex
     */
    public void addVideoRenderer(Canvas targetCanvas, int trackIndex) {
        if (targetCanvas == null) {
            return;
        }

        // Indexes at or past the native track count are ignored silently. Negative indexes are not
        // rejected here.
        if (getVideoTracks() <= trackIndex) {
            return;
        }

        // Local and remote streams render through separate EglBase contexts from the provider. If
        // that context is missing, the canvas is left untouched.
        EglBase eglBase;

        // remote and local use different EglBase
        if (!isRemote) {
            // invalid argument check
            localEglbase = provider.getLocalEglBase();
            if (localEglbase == null) {
                return;
            }

            // select param
            eglBase = localEglbase;
        } else {
            // invalid argument check
            remoteEglbase = provider.getRemoteEglbase();
            if (remoteEglbase == null) {
                return;
            }

            // select param
            eglBase = remoteEglbase;
        }

        // initialize canvas
        targetCanvas.init(eglBase.getEglBaseContext());

        // add renderer to native call and start rendering
        VideoRenderer renderer = targetCanvas.startRendering();
        // The canvas is initialized and already rendering before its renderer is handed to native.
        nativeAddVideoRenderer(renderer, trackIndex);

        // registered Canvas object (sync with addVideoRenderer/removeVideoRenderer...)
        LinkedList<Canvas> rendererList = videoRenderers.get(trackIndex);
        if (rendererList == null) {
            rendererList = new LinkedList<>();

            // SparseArray keeps its keys sorted, and append still works when a smaller track index
            // arrives later.
            videoRenderers.append(trackIndex, rendererList);
        }

        // Adding the same canvas twice lists it twice.
        rendererList.add(targetCanvas);
    }

    public boolean addVideoTrack(VideoTrack video) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * Close connection and release resources (Call dispose method internal)
     */
    public void close() {
        dispose();
    }

    /**
     * release resources
     */
    void dispose() {
        // dispose VideoRenderers
        int size = videoRenderers.size();
        // Each canvas is detached from native before its renderer is disposed. Then the canvas
        // releases its view and EglBase.
        for (int i = 0; i < size; i++) {
            // key is track index
            int trackId = videoRenderers.keyAt(i);

            LinkedList<Canvas> rendererList = videoRenderers.get(trackId);
            if (rendererList == null) {
                continue;
            }

            // disconnect canvases
            for (Canvas canvas : rendererList) {
                if (canvas == null) {
                    continue;
                }

                // stop canvas
                VideoRenderer renderer = canvas.getVideoRenderer();
                if (renderer != null) {
                    // remove renderer from native call
                    nativeRemoveVideoRenderer(renderer, trackId);
                    renderer.dispose();
                }

                canvas.stopRendering();
                canvas.dispose(); // release canvas resources (managed)
            }

            rendererList.clear();
        }

        videoRenderers.clear();

        // An interrupted stopCapture is ignored, and disposal continues.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException ignore) {
            }

            videoCapturer.dispose();
            videoCapturer = null;
        }

        // resource release
        nativeClose();
        // The native object is released and provider is null afterwards.
        nativeDispose();
        provider = null;
    }

    /**
     * Destructor
     */
    @Override
    public void finalize() {
        // Renderers and the capturer are released before nativeFinalize.
        close();

        nativeFinalize();

        try {
            super.finalize();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Fetch audio track objects (count)
     * @return
     */
    public int getAudioTracks() {
        return nativeGetAudioTracks();
    }

    /**
     * Get enabling flag of audio track [n]
     * @param index
     * @return result
     */
    public boolean getEnableAudioTrack(int index) {
        return nativeGetEnableAudioTrack(index);
    }

    /**
     * Get enabling flag of video track [n]
     * @param index
     * @return result
     */
    public boolean getEnableVideoTrack(int index) {
        return nativeGetEnableVideoTrack(index);
    }

    /**
     * Fetch stream label properties
     * null if failed
     * @return
     */
    public String getLabel() {
        return nativeGetLabel();
    }

    /**
     * Fetch peerId of MediaStream
     * null if failed
     * @return
     */
    public String getPeerId() {
        return nativeGetPeerId();
    }

    /**
     * Fetch video track objects (count)
     * @return
     */
    public int getVideoTracks() {
        return nativeGetVideoTracks();
    }

    public boolean removeAudioTrack(AudioTrack value) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * Remove videoRenderer from canvas
     *
     * @param targetCanvas @nullable
     * @param trackIndex
     */
    public void removeVideoRenderer(Canvas targetCanvas, int trackIndex) {
        // A null canvas is ignored.
        if (targetCanvas == null) {
            return;
        }

        getVideoTracks();

        VideoRenderer renderer = targetCanvas.getVideoRenderer();

        // disable rendering
        nativeRemoveVideoRenderer(renderer, trackIndex);

        // dispose VideoRenderer
        targetCanvas.stopRendering();

        // dispose SurfaceViewRenderer and EglBase
        targetCanvas.dispose();

        // clear references
        localEglbase = null;
        remoteEglbase  = null;

        // sync with addVideoRenderer/removeVideoRenderer...
        LinkedList<Canvas> renderers = videoRenderers.get(trackIndex);
        if (renderers != null) {
            // remove canvas
            renderers.remove(targetCanvas);

            // The track entry is removed once its last canvas goes, so dispose() no longer visits
            // it.
            if (renderers.isEmpty()) {
                // remove tracks
                videoRenderers.remove(trackIndex);
            }
        }
    }

    public boolean removeVideoTrack(VideoTrack value) {
        throw new RuntimeException("This method is obsoleted.");
    }

    public boolean setAudioSource(AudioSource source) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * Set enable-flag to audio track [n]
     * @param index
     * @param enable
     */
    public void setEnableAudioTrack(int index, boolean enable) {
        nativeSetEnableAudioTrack(index, enable);
    }

    /**
     * Set enable-flag to video track [n]
     * @param index
     * @param enable
     */
    public void  setEnableVideoTrack(int index, boolean enable) {
        nativeSetEnableVideoTrack(index, enable);
    }

    public boolean setVideoCapture(Object value) {
        throw new RuntimeException("This method is obsoleted.");
    }

    public boolean setVideoSource(VideoSource source) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * Switch camera
     *
     * @return
     */
    public boolean switchCamera() {
        // Returns true only if the switch-done callback arrives within the 10 s wait; a later
        // completion still leaves this false. A stream without a CameraVideoCapturer returns
        // false.
        final AtomicBoolean result = new AtomicBoolean(false);

        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            // async
            final CountDownLatch latch = new CountDownLatch(1);
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    // Set regardless of the flag passed to onCameraSwitchDone.
                    result.set(true);

                    latch.countDown();
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    latch.countDown();
                }
            });

            // wait
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
        }

        return result.get();
    }
}
