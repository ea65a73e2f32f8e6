/*
 * Defines the shared base of peer connections: string constants for connection type and
 * serialization, two-way conversion between serialization names and SerializationEnum, and the
 * accessors each subclass supplies. The provider Peer is held from construction until destroy
 * clears it, after which provider returns null. Subclasses such as DataConnection supply
 * identifiers and open state, and may override reliable and serialization, whose base defaults are
 * false and NONE.
 */
package io.zenlevik.Peer;

abstract class BaseConnection {

    public static final String TYPE_DATA = "data";

    public static final String TYPE_MEDIA = "media";

    public static final String SERIALIZATION_JSON = "json";

    public static final String SERIALIZATION_BINARY = "binary";

    public static final String SERIALIZATION_BINARY_UTF8 = "binary-utf8";

    public static final String SERIALIZATION_NONE = "none";

//-------------------------------------------------------------------------------------------------

    public enum SerializationEnum {
        BINARY,
        BINARY_UTF8,
        JSON,
        NONE
    }

//-------------------------------------------------------------------------------------------------

    public static String getSerialization(SerializationEnum _serialization) {

        // Input that matches no branch, including null, keeps this default, so
        // getSerialization(null) returns "binary".
        String result = SERIALIZATION_BINARY;

        if(SerializationEnum.BINARY == _serialization) {
            result = SERIALIZATION_BINARY;
        }
        else if(SerializationEnum.BINARY_UTF8 == _serialization) {
            result = SERIALIZATION_BINARY_UTF8;
        }
        else if(SerializationEnum.JSON == _serialization) {
            result = SERIALIZATION_JSON;
        }
        else if(SerializationEnum.NONE == _serialization) {
            result = SERIALIZATION_NONE;
        }
        return result;
    }

    /**
     * Matching ignores case, so "JSON" or "Json" give JSON, and any other name, including an empty
     * string, yields BINARY. A null argument throws NullPointerException from compareToIgnoreCase.
     */
    public static SerializationEnum getSerializationEnum(String _serialization) {
        SerializationEnum result = SerializationEnum.BINARY;

        if(0 == _serialization.compareToIgnoreCase(SERIALIZATION_BINARY)) {
            result = SerializationEnum.BINARY;
        }
        else if(0 == _serialization.compareToIgnoreCase(SERIALIZATION_BINARY_UTF8)) {
            result = SerializationEnum.BINARY_UTF8;
        }
        else if(0 == _serialization.compareToIgnoreCase(SERIALIZATION_JSON)) {
            result = SerializationEnum.JSON;
        }
        else if(0 == _serialization.compareToIgnoreCase(SERIALIZATION_NONE)) {
            result = SerializationEnum.NONE;
        }

        return result;
    }

//-------------------------------------------------------------------------------------------------

    private Peer provider_;

//-------------------------------------------------------------------------------------------------

    BaseConnection(Peer _provider) {
        provider_ = _provider;
    }

    /**
     * Leaves provider_ null, so provider() returns null for instances built this way.
     */
    BaseConnection() {
    }

//-------------------------------------------------------------------------------------------------

    abstract public String connectionId();

    public final String browser() {return null;}

    public final Object peerConnection() {return null;}

    public abstract String label();

    public abstract String metadata();

    public abstract String peer();

    public Peer provider() {
        return provider_;
    }

    public final Peer.PeerTypeEnum serverType() {
        return Peer.PeerTypeEnum.ZENLEVIK;
    }

    /**
     * Base default; DataConnection replaces it with the native reliability flag.
     */
    public boolean reliable() {
        return false;
    }

    public SerializationEnum serialization() {
        return SerializationEnum.NONE;
    }

    public abstract String type();

    public abstract boolean isOpen();

//-------------------------------------------------------------------------------------------------

    abstract long	getNativeContext();

    /**
     * Clears the provider so provider() returns null afterwards; DataConnection's override calls
     * this first and then releases its native side.
     */
    void destroy() {
        provider_ = null;
    }
}
