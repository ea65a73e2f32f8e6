/*
 * Room subclass for SFU mode; like MeshRoom, it passes its native handle and Peer to Room and
 * closes through its own native method.
 */
package io.zenlevik.Peer;

/**
 * Room joined in SFU mode.
 */
public class SFURoom extends Room {
    SFURoom(long nativeObj, Peer peer) {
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
