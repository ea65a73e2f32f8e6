// Stands in for WebRTC's Java API (org.webrtc.EglBase): a plain context holder, no EGL.
package org.webrtc;

public class EglBase {
    /**
     * A rendering context.
     */
    public static class Context {
    }

    private Context eglBaseContext = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    /**
     * No EGL, so nothing is shared with sharedContext.
     */
    public static EglBase create(Context sharedContext) {
        return new EglBase();
    }

    /**
     * Returns null after release().
     */
    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    public void release() {
        eglBaseContext = null;
    }
}
