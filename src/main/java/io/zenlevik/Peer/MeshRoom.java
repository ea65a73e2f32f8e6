/*
 * Room subclass for mesh mode; it passes its native handle and Peer to Room and closes through its
 * own native method.
 */
package io.zenlevik.Peer;

/**
 * Room joined in MESH mode.
 */
public class MeshRoom extends Room {
    MeshRoom(long nativeObj, Peer peer) {
        super(nativeObj, peer);
    }

    /**
     * Leaves the room. CLOSE follows, and the other members get PEER_LEAVE.
     */
    @Override
    public void close() {
        nativeClose();
    }

    private native void nativeClose();
}
