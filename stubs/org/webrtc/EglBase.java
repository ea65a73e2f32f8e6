// Stands in for WebRTC's Java API (org.webrtc.EglBase): a plain context holder, no EGL.
package org.webrtc;

public class EglBase {
    /**
     * A rendering context; one made from a shared context remembers it.
     */
    public static class Context {
        private final Context sharedContext;

        Context(Context sharedContext) {
            this.sharedContext = sharedContext;
        }
    }

    private Context eglBaseContext;

    private EglBase(Context sharedContext) {
        eglBaseContext = new Context(sharedContext);
    }

    public static EglBase create() {
        return new EglBase(null);
    }

    public static EglBase create(Context sharedContext) {
        return new EglBase(sharedContext);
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
