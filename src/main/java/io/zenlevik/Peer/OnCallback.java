/*
 * A single-method listener that takes one untyped argument, so each handler casts to the type its
 * event delivers.
 */
package io.zenlevik.Peer;

/**
 * Callback for Peer, MediaConnection, DataConnection and Room events. The object passed depends on
 * the event: a peer ID, PeerError, MediaConnection, DataConnection, MediaStream, JSONArray, Long,
 * RoomDataMessage or null.
 */
public interface OnCallback {
    void onCallback(Object object);
}
