/*
 * Immutable pair of the sending peer's ID and its payload; data stays untyped, so receivers cast
 * it.
 */
package io.zenlevik.Peer;

/**
 * Payload of a Room DATA event: the sender's peer ID and the data it sent.
 */
public class RoomDataMessage {
    public final String src;
    public final Object data;

    public RoomDataMessage(String src, Object data) {
        this.src = src;
        this.data = data;
    }
}
