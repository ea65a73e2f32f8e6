/*
 * Keeps one shared instance that holds at most one Peer, and forwards getUserMedia calls to that
 * Peer. initialize binds only the first Peer it receives, and later calls are ignored until
 * terminate clears the reference. After terminate, the next initialize can bind a new Peer. While
 * no Peer is bound, getUserMedia returns null instead of a stream.
 */
package io.zenlevik.Peer.Browser;

import io.zenlevik.Peer.Peer;

/**
 * Browser emulation
 */
public class Navigator {
    private static final String TAG = "ZenleVikAndroid_" + Navigator.class.getSimpleName();

    //================================================================================
    // Methods(Singleton)
    //================================================================================
    /**
     * Instance accessor
     * InstanceHolder Pattern (lazy init)
     * @return self instance
     */
    private static Navigator getSharedInstance() {
        return InstanceHolder.instance;
    }
    /**
     * The holder class is initialized only on the first getSharedInstance call, so the Navigator
     * is built lazily, and class initialization runs that construction once.
     */
    private static final class InstanceHolder { private static final Navigator instance = new Navigator(); }

    private Peer _peer;
    private Navigator(){}

    /**
     * MediaStream factory
     *
     * @param constraints
     * @return MediaStream
     */
    public static MediaStream getUserMedia(MediaConstraints constraints) {
        Navigator shared = getSharedInstance();
        if (shared._peer == null) {
            return null;
        }

        return shared._peer.getUserMedia(constraints);
    }

    /**
     * Bind peer (first one only)
     *
     * @param peerObj
     */
    public static void initialize(Peer peerObj) {
        Navigator shared = getSharedInstance();
        if (shared._peer != null) {
            // A different Peer passed here is dropped without notice; call terminate first to
            // rebind.
            return; // already initialized
        }

        shared._peer = peerObj;
    }

    /**
     * Terminate: release peer reference
     */
    public static void terminate() {
        Navigator shared = getSharedInstance();
        if (shared._peer == null) {
            return;
        }

        shared._peer = null;
    }

    /**
     * Destructor
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable ignore) {
        }
    }
}
