/*
 * Holds the room mode for joining, MESH unless set; the field is public and can be changed before
 * the call.
 */
package io.zenlevik.Peer;

/**
 * Options for Peer.joinRoom.
 */
public class RoomOption {
    /**
     * Room modes. A SFU room and a MESH room of the same name are different rooms.
     */
    public enum RoomModeEnum {
        SFU,
        MESH
    }

    /**
     * Room mode; joinRoom returns a SFURoom or a MeshRoom accordingly.
     */
    public RoomModeEnum mode = RoomModeEnum.MESH;
}
