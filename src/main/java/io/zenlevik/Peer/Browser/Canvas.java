package io.zenlevik.Peer.Browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Container and View for video-stream rendering
 */
public class Canvas extends FrameLayout implements RendererCommon.RendererEvents {
    /**
     * init() creates the SurfaceViewRenderer child and its EglBase, and dispose() releases them.
     * Between those calls, startRendering() and stopRendering() may replace the VideoRenderer.
     */
    private static final String TAG = "ZenleVikAndroid_" + Canvas.class.getSimpleName();

    /**
     * Scaling property
     */
    public enum ScalingEnum {
        ASPECT_FIT, ASPECT_FILL, FILL
    }

    /**
     * Scaling property bridge : ZenleVik to webrtc.org
     *
     * @param scaling
     * @return ScalingType
     */
    private RendererCommon.ScalingType getScalingType(ScalingEnum scaling) {
        // FILL maps to SCALE_ASPECT_BALANCED, not to a stretching mode. scaling is public, so a
        // null value throws NullPointerException from this switch.
        switch (scaling) {
        case ASPECT_FIT:
            return RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        case ASPECT_FILL:
            return RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        case FILL:
            return RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
        }

        // Reached only for an enum constant not listed above.
        return RendererCommon.ScalingType.SCALE_ASPECT_FIT; // default
    }

    //================================================================================
    // Methods
    //================================================================================
    private VideoRenderer videoRenderer; // unmanaged object
    private SurfaceViewRenderer viewRenderer; // view
    private EglBase eglBase; // webrtc managed egl context
    /**
     * mirror and scaling are read only in startRendering(), so changes take effect the next time
     * rendering starts.
     */
    public boolean mirror; // mirroring property
    public ScalingEnum scaling; // scaling property

    /**
     * Constructor (standard)
     */
    public Canvas(Context context) {
        super(context);

        initDefaults();
    }

    /**
     * Constructor (standard)
     */
    public Canvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        initDefaults();
    }

    /**
     * Constructor (standard)
     */
    public Canvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initDefaults();
    }

    /**
     * Property initialization
     */
    private void initDefaults() {
        mirror = false;
        scaling = ScalingEnum.ASPECT_FIT;
    }

    /**
     * Add mediaStream to canvas
     *
     * @param stream
     */
    public void addSrc(MediaStream stream, int trackIndex) {
        // The stream then calls init() and startRendering() on this canvas.
        stream.addVideoRenderer(this, trackIndex);
    }

    /**
     * release resources
     */
    void dispose() {
        // remove and dispose SurfaceViewRenderer
        if (viewRenderer != null) {
            // The view is removed and released before the EglBase it was initialized with is
            // released.
            removeView(viewRenderer);

            viewRenderer.release();
            viewRenderer = null;
        }

        // dispose VideoRenderer
        if (videoRenderer != null) {
            videoRenderer.dispose();
            videoRenderer = null;
        }

        // release EglBase
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    VideoRenderer getVideoRenderer() {
        return videoRenderer;
    }

    /**
     * Initialize SurfaceViewRenderer
     */
    void init(EglBase.Context eglContext) {
        viewRenderer = new SurfaceViewRenderer(getContext());
        // Each canvas gets its own EglBase sharing the given context, and dispose() releases it.
        eglBase = EglBase.create(eglContext);

        // initialize SurfaceViewRenderer
        viewRenderer.init(eglBase.getEglBaseContext(), this);

        // add SurfaceView (as child of this, add at last=top)
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(viewRenderer, params);

        viewRenderer.requestLayout();
    }

    /**
     * Renderer events are received but not used.
     */
    @Override
    public void onFirstFrameRendered() {
    }

    @Override
    public void  onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
    }

    /**
     * Remove mediaStream from canvas
     *
     * @param stream
     */
    public void removeSrc(MediaStream stream, int trackIndex) {
        stream.removeVideoRenderer(this, trackIndex);
    }

    /**
     * sets the z-order to MediaOverlay.
     *
     * @param value true/false
     */
    public void setZOrderMediaOverlay(boolean value) {
        // No-op until init() has created the renderer view.
        if (viewRenderer == null) {
            return;
        }

        viewRenderer.setZOrderMediaOverlay(value);
    }

    /**
     * sets the z-order to OnTop.
     *
     * @param value true/false
     */
    public void setZOrderOnTop(boolean value) {
        if (viewRenderer == null) {
            return;
        }

        viewRenderer.setZOrderOnTop(value);
    }

    /**
     * Start rendering
     *
     * @return VideoRenderer (webrtc object)
     */
    VideoRenderer startRendering() {
        // Expects init() to have run, since the new VideoRenderer wraps viewRenderer. Any previous
        // renderer is disposed, so repeated calls leave a single VideoRenderer.
        if (videoRenderer != null) {
            videoRenderer.dispose();
        }

        videoRenderer = new VideoRenderer(viewRenderer);

        // updates properties
        viewRenderer.setScalingType(getScalingType(scaling));
        viewRenderer.setMirror(mirror);

        return videoRenderer;
    }

    /**
     * Stop rendering
     */
    void stopRendering() {
        if (videoRenderer != null) {
            videoRenderer.dispose();
            videoRenderer = null;
        }
    }
}
