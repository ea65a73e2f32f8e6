package io.zenlevik.Peer;

/**
 * An error message from the peer server.
 *
 */
public class PeerError extends Error{
    /**
     * type holds the parsed form of typeString. BROWSER_INCOMPATIBLE is never produced by
     * convertType.
     */
    public enum PeerErrorEnum{
        /**
         * A type [PeerError.type] that indicates no errors.
         */
        NO_ERROR,
        /**
         * A type [PeerError.type] that indicates the current web browser is incompatible.
         */
        BROWSER_INCOMPATIBLE,
        /**
         * A type [PeerError.type] that indicates the client has already disconnected from the server.
         */
        DISCONNECTED,
        /**
         * A type [PeerError.type] that indicates the peer ID input has an illegal character(s) or is empty.
         */
        INVALID_ID,
        /**
         * A type [PeerError.type] that indicates the API key is invalid.
         */
        INVALID_KEY,
        /**
         * A type [PeerError.type] that indicates a lost or cannot-be-established network connection.
         */
        NETWORK,
        /**
         * A type [PeerError.type] that indicates an attempt is made to connect to a Peer that is inactive.
         */
        PEER_UNAVAILABLE,
        /**
         * A type [PeerError.type] that indicates the ssl encryption is not supported.
         */
        SSL_UNAVAILABLE,
        /**
         * A type [PeerError.type] that indicates an error on ZenleVik's signaling server.
         */
        SERVER_ERROR,
        /**
         * A type [PeerError.type] that indicates an error on the socket to ZenleVik's signaling server.
         */
        SOCKET_ERROR,
        /**
         * A type [PeerError.type] that indicates a socket which your browser and ZenleVik's signaling server has been closed.
         */
        SOCKET_CLOSED,
        /**
         * A type [PeerError.type] that indicates attempting to reuse an occupied peer ID.
         */
        UNAVAILABLE_ID,
        /**
         * A type [PeerError.type] that indicates an error related to WebRTC.
         */
        WEBRTC,
        /**
         * A type [PeerError.Type] that indicates an error in Room.
         */
        ROOM_ERROR,
        /**
         * A type [PeerError.Type] that indicates an unknown error.
         */
        UNKNOWN
    }

    /**
     * These strings are matched case-insensitively. "invalid-id" and "room-error" are also the
     * strings Peer passes for its own argument errors.
     */
    private static final String ERR_TYPE_DISCONNECTED = "disconnected";
    private static final String ERR_TYPE_INVALID_ID = "invalid-id";
    private static final String ERR_TYPE_INVALID_KEY = "invalid-key";
    private static final String ERR_TYPE_NETWORK = "network";
    private static final String ERR_TYPE_PEER_UNAVAILABLE = "peer-unavailable";
    private static final String ERR_TYPE_SSL_UNAVAILABLE = "ssl-unavailable";
    private static final String ERR_TYPE_SERVER_ERROR = "server-error";
    private static final String ERR_TYPE_SOCKET_ERROR = "socket-error";
    private static final String ERR_TYPE_SOCKET_CLOSED = "socket-closed";
    private static final String ERR_TYPE_UNAVAILABLE_ID = "unavailable-id";
    private static final String ERR_TYPE_WEBRTC = "webrtc";
    private static final String ERR_TYPE_ROOM_ERROR = "room-error";


    /**
     * The error message.
     */
    public String message;


    /**
     * The type of error.
     */
    public PeerErrorEnum type = PeerErrorEnum.NO_ERROR;


    /**
     * A string of the error type.
     */
    public String typeString;

    /**
     * An exception of an error
     */
    public Exception exception = null;


    /**
     * Sets the error message and the error type.
     *
     * @param typeString A string of the error type.
     * @param message    The error message.
     */
    public PeerError(String typeString, String message) {
        // No message is passed to the Error superclass, so getMessage() returns null. Read the
        // public message field instead.
        this.type = convertType(typeString);
        this.typeString = typeString;
        this.message = message;
        this.exception = null;
    }

    /**
     * Gives type NO_ERROR, an empty message and a null typeString. listAllPeers returns this to
     * reject a second pending request.
     */
    public PeerError(){
        this.type = PeerErrorEnum.NO_ERROR;
        this.message = "";
        this.exception = null;
    }

    /**
     * The first match wins. Example: "Network" maps to NETWORK.
     */
    private final static PeerErrorEnum convertType(String typeString) {
        if (ERR_TYPE_DISCONNECTED.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.DISCONNECTED;
        } else if (ERR_TYPE_INVALID_ID.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.INVALID_ID;
        } else if (ERR_TYPE_INVALID_KEY.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.INVALID_KEY;
        } else if (ERR_TYPE_NETWORK.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.NETWORK;
        } else if (ERR_TYPE_PEER_UNAVAILABLE.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.PEER_UNAVAILABLE;
        } else if (ERR_TYPE_SSL_UNAVAILABLE.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.SSL_UNAVAILABLE;
        } else if (ERR_TYPE_SERVER_ERROR.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.SERVER_ERROR;
        } else if (ERR_TYPE_SOCKET_ERROR.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.SOCKET_ERROR;
        } else if (ERR_TYPE_SOCKET_CLOSED.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.SOCKET_CLOSED;
        } else if (ERR_TYPE_UNAVAILABLE_ID.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.UNAVAILABLE_ID;
        } else if (ERR_TYPE_WEBRTC.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.WEBRTC;
        } else if (ERR_TYPE_ROOM_ERROR.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.ROOM_ERROR;
        }
        // A null or unrecognised string maps to UNKNOWN.
        return PeerErrorEnum.UNKNOWN;
    }
}
