/*
 * Java side of a native data channel. The native layer holds the channel and reports open, data,
 * error and close events through a Listener, which re-posts each event onto a LooperExecutor bound
 * to the main looper, so user callbacks run there. Callbacks are registered with on. Open and
 * error events that arrive before their callback exists are kept in callbackEventQueue and
 * replayed when it is registered, while data without a callback is discarded. send encodes
 * outgoing values according to the channel's serialization type before calling the native send
 * methods, and incoming JSON text is parsed back into objects. A close event tears the connection
 * down through destroy.
 */
package io.zenlevik.Peer;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DataConnection extends BaseConnection {
    final private static String TAG = "ZenleVikAndroid_" + DataConnection.class.getSimpleName();

//-------------------------------------------------------------------------------------------------

    private interface NativeDataConnectionEventListener {
        public void onClose();
        public void onData(Object _data);
        public void onError(String _code, String _message);
        public void onOpen();
    }

//-------------------------------------------------------------------------------------------------

    public enum DataEventEnum {
        OPEN,
        DATA,
        CLOSE,
        ERROR
    }

//-------------------------------------------------------------------------------------------------

    private static final class Listener implements NativeDataConnectionEventListener {

//-------------------------------------------------------------------------------------------------

        private final WeakReference<DataConnection> weakConnection;

//-------------------------------------------------------------------------------------------------

        Listener(final DataConnection _object) {
            // Holds the connection only weakly, so the listener given to native code does not by
            // itself keep the connection reachable; once the connection is collected, each event
            // is ignored.
            weakConnection = new WeakReference<DataConnection>(_object);
        }

//-------------------------------------------------------------------------------------------------

        public void onClose() {
            // Every event method has this shape: resolve the connection, then hand the work to its
            // listenerExecutor so the handle method runs on the executor's looper and not on the
            // native caller's thread.
            final DataConnection connection = weakConnection.get();
            if(null == connection) {return;}

            connection.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connection.handleEventClose();
                }
            });
        }

        public void onData(final Object _data) {
            final DataConnection connection = weakConnection.get();
            if(null == connection) {return;}

            connection.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connection.handleEventData(_data);
                }
            });
        }

        public void onError(final String _code, final String _message) {
            final DataConnection connection = weakConnection.get();
            if(null == connection) {return;}

            connection.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connection.handleEventError(_code, _message);
                }
            });
        }

        public void onOpen() {
            final DataConnection connection = weakConnection.get();
            if(null == connection) {return;}

            connection.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connection.handleEventOpen();
                }
            });
        }
    }

//-------------------------------------------------------------------------------------------------

    private final LooperExecutor listenerExecutor = new LooperExecutor(true);

    private volatile long nativeContext;

    private OnCallback cbClose;
    private OnCallback cbData;
    private OnCallback cbError;
    private OnCallback cbOpen;

    /**
     * Per-event backlog of payloads that arrived while no callback was set; only OPEN and ERROR
     * ever get entries.
     */
    private final ConcurrentHashMap<DataEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue
            = new ConcurrentHashMap<DataEventEnum, ConcurrentLinkedQueue<Object>>();

//-------------------------------------------------------------------------------------------------

    private synchronized void dispatchQueuedEvent(final DataEventEnum _dee, final OnCallback _callback) {

        // Replay runs on the executor. Each queued payload goes to the new callback in arrival
        // order, and then the whole queue for that event is removed. A null callback skips
        // delivery but still discards the backlog.
        listenerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConcurrentLinkedQueue<Object> cq = callbackEventQueue.get(_dee);
                if(null == cq) {return;}

                for(Object data : cq) {
                    if(null == _callback) {continue;}
                    _callback.onCallback(data);
                }

                callbackEventQueue.remove(_dee);
            }
        });
    }

    private void handleEventClose() {
        if(null != cbClose) {
            // The callback sees the connection before destroy clears its provider and releases the
            // native side. Any OPEN or ERROR events still waiting are discarded.
            cbClose.onCallback(this);
        }

        callbackEventQueue.clear();

        destroy();
    }

    private void handleEventData(Object _data) {
        // Without a data callback the payload is discarded here.
        if(null == cbData) {return;}

        // Text on a JSON channel is decoded in this order: JSON array, JSON object, double-quoted
        // string, Long, Double. "[1,2]" yields a JSONArray, "42" a Long 42 and "4.5" a Double 4.5.
        // Text such as abc matches none of these and is dropped without reaching the callback.
        // Data that is not a string, and data on other serializations, passes through unchanged.
        if(SerializationEnum.JSON == serialization()
                && _data instanceof String) {
            String dataStr = (String)_data;
            Object dataObj = null;
            try {
                dataObj = new JSONArray(dataStr);
                _data = dataObj;
            }
            catch(JSONException e1) {
                try {
                    dataObj = new JSONObject(dataStr);
                    _data = dataObj;
                }
                catch(JSONException e2) {
                    dataObj = null;

                    // Matches a quoted string with optional surrounding whitespace. Group 1 is the
                    // text between the outer quotes, and escaped quotes inside it are turned back
                    // into plain quotes.
                    final String regex = "^\\s*\\\"(.*)\\\"\\s*$";
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(dataStr);

                    if(m.find() && 0 < m.groupCount()) {
                        dataObj = m.group(1);
                        if(null != dataObj) {
                            dataObj = ((String)dataObj).replaceAll("\\\\\"", "\"");
                        }
                    }

                    if(null == dataObj) {
                        try {
                            _data = Long.valueOf(dataStr);
                        } catch (NumberFormatException e3) {
                            try {
                                _data = Double.valueOf(dataStr);
                            } catch (NumberFormatException e4) {
                                _data = dataObj;
                            }
                        }
                    }
                    else {
                        _data = dataObj;
                    }
                }
            }

            // Reached when no decoding succeeded; the callback is not called.
            if(null == _data) {
                return;
            }
        }

        cbData.onCallback(_data);
    }

    private void handleEventError(String _code, String _message) {

        // An error that arrives without a callback is kept and replayed by on(ERROR, ...).
        PeerError peererror = new PeerError(_code, _message);

        if(null != cbError) {
            cbError.onCallback(peererror);
        }
        else {
            queueDeferredEvent(DataEventEnum.ERROR, peererror);
        }
    }

    /**
     * If no open callback is set yet, the connection itself is queued, so a later on(OPEN, ...)
     * still learns that the channel opened.
     */
    private void handleEventOpen() {
        if(null != cbOpen) {
            cbOpen.onCallback(this);
        }
        else {
            queueDeferredEvent(DataEventEnum.OPEN, this);
        }
    }

    private native void nativeClose();
    private native void nativeDispose();
    private native void nativeFinalize();
    private native int nativeGetBufferSize();
    private native String nativeGetConnectionId();
    private native String nativeGetLabel();
    private native String nativeGetMetadata();
    private native String nativeGetPeerId();
    private native BaseConnection.SerializationEnum nativeGetSerializationType();
    private native void nativeInitialize(Peer _peer, NativeDataConnectionEventListener _listener);
    private native boolean nativeIsOpen();
    private native boolean nativeIsReliable();
    private native boolean nativeIsUseTURN();
    private native boolean nativeSend(Object _data);
    private native boolean nativeSendByteArray(byte[] _data);
    private native boolean nativeSendByteBuffer(ByteBuffer _data);
    private native boolean nativeSendString(String _data);

    /**
     * Synchronized with dispatchQueuedEvent's scheduling. Creates the event's queue on first use
     * and appends payloads in arrival order.
     */
    private synchronized void queueDeferredEvent(final DataEventEnum _dee, final Object _data) {
        ConcurrentLinkedQueue<Object> cq = callbackEventQueue.get(_dee);

        if(null == cq) {
            cq = new ConcurrentLinkedQueue<Object>();
            callbackEventQueue.put(_dee, cq);
        }

        cq.add(_data);
    }

//-------------------------------------------------------------------------------------------------

    private DataConnection() {}

    /**
     * Starts the executor before nativeInitialize hands the listener to native code, since execute
     * silently drops tasks while the executor is not running.
     */
    DataConnection(long _context, Peer _provider) {
        super(_provider);

        listenerExecutor.requestStart();

        nativeContext = _context;
        nativeInitialize(provider(), new Listener(this));
    }

//-------------------------------------------------------------------------------------------------

    public int bufferSize() {
        return nativeGetBufferSize();
    }

    public void close() {
        nativeClose();
    }

    public String connectionId() {
        return nativeGetConnectionId();
    }

    /**
     * Clears the provider first, then releases the native resources; handleEventClose calls it
     * when a close event arrives.
     */
    void destroy() {
        super.destroy();

        nativeDispose();
    }

    /**
     * Runs at garbage collection. It releases the native object and stops the executor, after
     * which any event posted through execute is ignored. Throwables from the superclass finalizer
     * are swallowed.
     */
    public void finalize() {
        nativeFinalize();

        listenerExecutor.requestStop();

        try {
            super.finalize();
        }
        catch (Throwable _throwable) {
        }
    }

    long getNativeContext() { return nativeContext; }

    public void getPeerConnectionState(OnCallback _callback) {
    }

    public boolean isOpen() {
        return nativeIsOpen();
    }

    public String label() {
        return nativeGetLabel();
    }

    public String metadata() {
        return nativeGetMetadata();
    }

    /**
     * Registering OPEN or ERROR also flushes any earlier events of that kind to the new callback;
     * DATA and CLOSE only store the callback. Passing null clears the callback, and for OPEN or
     * ERROR it also discards the backlog.
     */
    public void on(DataEventEnum _event, OnCallback _callback) {

        switch(_event) {
            case OPEN: {
                cbOpen = _callback;
                break;
            }
            case DATA: {
                // Data and close events are never queued
                cbData = _callback;
                return;
            }
            case CLOSE: {
                cbClose = _callback;
                return;
            }
            case ERROR: {
                cbError = _callback;
                break;
            }
            default: {
                return;
            }
        }

        dispatchQueuedEvent(_event, _callback);
    }

    public String peer() {
        return nativeGetPeerId();
    }

    public boolean reliable() {
        return nativeIsReliable();
    }

    public boolean send(Object _data) {
        boolean result = false;
        if(null == _data) {return result;}

        // The native serialization type picks the encoding. BINARY falls through to BINARY_UTF8,
        // so both pass the object to nativeSend unchanged.
        SerializationEnum serialization = serialization();
        switch(serialization) {
            case BINARY: {
            }
            case BINARY_UTF8: {
                result = nativeSend(_data);
                break;
            }
            case JSON: {
                String dataStr = null;
                // JSON channels send text. org.json values use their own toString, and anything
                // else goes through Gson; for example, a Map with key a and value 1 becomes
                // {"a":1}.
                if(_data instanceof JSONObject) {
                    dataStr = ((JSONObject)_data).toString();
                }
                else if(_data instanceof JSONArray) {
                    dataStr = ((JSONArray)_data).toString();
                }
                else {
                    Gson gson = new Gson();
                    dataStr = gson.toJson(_data);
                }
                try {
                    // Checks that the text parses as a JSON value; if it does not, send returns
                    // false and nothing is sent.
                    new JSONTokener(dataStr).nextValue();
                }
                catch(NullPointerException|JSONException e) {
                    return result;
                }
                result = nativeSendString(dataStr);
                break;
            }
            case NONE: {

                // With no serialization, only String, ByteBuffer and byte[] are accepted. Any
                // other type returns false and, if an error callback is set, reports a WEBRTC
                // PeerError naming the class and the serialization.
                if(_data instanceof String) {
                    result = nativeSendString((String)_data);
                }
                else if(_data instanceof ByteBuffer) {
                    result = nativeSendByteBuffer((ByteBuffer)_data);
                }
                else if(_data instanceof byte[]) {
                    result = nativeSendByteArray((byte[])_data);
                }
                else {
                    result = false;
                    String dataType = _data.getClass().toString();
                    String serializationStr = getSerialization(serialization);
                    final String err = String.format(
                            "It does not allow you send an '%s' at the time of the serialization type '%s'."
                            , dataType
                            , serializationStr
                    );

                    if(null != cbError) {
                        PeerError peererror = new PeerError();
                        peererror.type = PeerError.PeerErrorEnum.WEBRTC;
                        peererror.message = err;
                        cbError.onCallback(peererror);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }

        return result;
    }

    public BaseConnection.SerializationEnum serialization() {
        return nativeGetSerializationType();
    }

    public String type() {
        return TYPE_DATA;
    }
}
