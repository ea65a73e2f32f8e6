/*
 * Wraps a native room object and receives its events through a Listener that is handed to
 * nativeInitialize in the constructor. Each event is re-posted onto listenerExecutor, where a
 * handler passes it to the callback registered for that event type with on(). OPEN and ERROR
 * events that arrive before a callback is set are queued, then replayed when on() registers one;
 * other events with no callback are dropped. A CLOSE event calls the close callback, discards
 * queued events and calls destroy, which disposes the native object. Subclasses supply close().
 */
package io.zenlevik.Peer;

import io.zenlevik.Peer.Browser.MediaStream;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Emulation of Room object
 */
public abstract class Room {
    private static final String TAG = "ZenleVikAndroid_" + Room.class.getSimpleName();

    //================================================================================
    // Native
    //================================================================================
    /**
     * Native callback interface
     */
    private interface NativeRoomEventListener {
        /**
         * Implemented by Listener below, which forwards each call to the matching handleRoomEvent
         * method on the executor instead of running user code on the calling thread.
         */
        void onClose(String roomName);
        void onConnectionDisconnected();
        void onConnectionDisconnected(String peerId);
        void onData(String peerId, Object data);
        void onError(String errorType, String message);
        void onOpen(String roomName);
        void onLog(String[] logs);
        void onPeerJoin(String src);
        void onPeerLeave(String src);
        void onRemoveStream(MediaStream remoteStream);
        void onStream(MediaStream remoteStream);
    }

    private native void nativeCloseConnection();
    private native void nativeCloseConnection(String peerId);
    private native void nativeDispose();
    private native void nativeFinalize();
    private native void nativeGetLog();
    private native String nativeGetRoomName();
    private native void nativeInitialize(Peer peerProvider, NativeRoomEventListener callback);
    private native boolean nativeSendByteArray(byte[] data);
    private native boolean nativeSendString(String data);

    //================================================================================
    // Methods
    //================================================================================
    private Peer provider;
    /**
     * Set from the constructor argument; volatile so a write from one thread is seen by others.
     */
    private volatile long nativeContext; // pointer to native object
    /**
     * Shared by every Listener event and by dispatchQueuedEvent replays. It is started in the
     * constructor and stopped only in finalize, not in destroy.
     */
    private final LooperExecutor listenerExecutor = new LooperExecutor(true);

    /**
     * Constructor
     *
     * @param contextPtr
     * @param peerProvider
     */
    Room(long contextPtr, Peer peerProvider) {
        nativeContext = contextPtr;
        provider = peerProvider;

        // initiate native object
        listenerExecutor.requestStart();
        nativeInitialize(peerProvider, new Listener(this));
    }

    /**
     * Destructor alternative
     */
    public abstract void close();

    /**
     * Real destructor
     */
    void destroy() {
        // Disposes the native object and drops the Peer reference; after this getProvider returns
        // null. Called from handleRoomEventClose.
        nativeDispose();
        provider = null;
    }

    /**
     * Destructor
     */
    @Override
    public void finalize() {
        // Native finalization runs before the executor is stopped.
        nativeFinalize();
        listenerExecutor.requestStop();
        try {
            super.finalize();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Fetch log data in this Room.
     */
    public void getLog() {
        nativeGetLog();
    }

    /**
     * Provider(Peer) property getter
     */
    public Peer getProvider() {
        return provider;
    }

    /**
     * Fetch room name.
     */
    public String getRoomName() {
        return nativeGetRoomName();
    }

    //================================================================================
    // Events
    //================================================================================
    /**
     * Event callback.
     */
    private OnCallback
            cbStream, cbRemoveStream, cbOpen, cbClose
            , cbPeerJoin, cbPeerLeave, cbError
            , cbData, cbLog
    ;

    /**
     * Event type list.
     */
    public enum RoomEventEnum {
        STREAM, REMOVE_STREAM, OPEN, CLOSE, PEER_JOIN, PEER_LEAVE, ERROR, DATA, LOG
    }

    /**
     * Event callback queue (sync with listenerExecutor)
     */
    private final ConcurrentHashMap<RoomEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue
            = new ConcurrentHashMap<>();

    /**
     * Event callback enqueue
     */
    private synchronized void queueDeferredEvent(RoomEventEnum ree, Object obj) {
        // Synchronized so that two calls for a type with no queue yet cannot each create a queue
        // and lose the other's event.
        ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(ree);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<>();

            callbackEventQueue.put(ree, queue);
        }

        queue.add(obj);
    }

    /**
     * Event callback dequeue
     */
    private synchronized void dispatchQueuedEvent(final RoomEventEnum ree, final OnCallback callback) {
        // The replay is posted to the executor rather than run inline, so it runs after handler
        // tasks that were already posted. Payloads are delivered in arrival order; with a null
        // callback they are skipped but the queue is still removed, so on(OPEN, null) discards
        // pending opens. Example: two errors queued, then on(ERROR, cb) calls cb twice, oldest
        // first, and empties the ERROR entry.
        listenerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(ree);
                if (queue == null) {
                    return;
                }

                for (Object obj : queue) {
                    if (callback == null) {
                        continue;
                    }

                    // dispatch
                    callback.onCallback(obj);
                }

                // discard events
                callbackEventQueue.remove(ree);
            }
        });
    }

    /**
     * Event dispatcher : Close
     *
     * @param roomName
     */
    private void handleRoomEventClose(String roomName) {
        // The close callback runs first, then pending OPEN/ERROR payloads are cleared so none can
        // be replayed after the native object is disposed.
        if (cbClose != null) {
            cbClose.onCallback(roomName);
        }

        callbackEventQueue.clear();
        destroy();
    }

    /**
     * Event dispatcher : ConnectionDisconnected
     */
    private void handleRoomEventConnectionDisconnected() {
        // No user callback exists for disconnects; the handler only tells the native side to close
        // the connection.
        nativeCloseConnection();
    }

    /**
     * Event dispatcher : ConnectionDisconnected
     *
     * @param src remote peerId
     */
    private void handleRoomEventConnectionDisconnected(String src) {
        // Per-peer variant: closes only the connection to the given remote peerId.
        nativeCloseConnection(src);
    }

    /**
     * Event dispatcher : Data
     *
     * @param src remote peerId
     * @param obj
     */
    private void handleRoomEventData(String src, Object obj) {
        // Data with no registered callback is dropped, not queued.
        if (cbData == null) {
            return;
        }

        // The sender peerId and payload are paired in a RoomDataMessage so the single-argument
        // callback receives both.
        cbData.onCallback(new RoomDataMessage(src, obj));
    }

    /**
     * Event dispatcher : Error
     *
     * @param errorType
     * @param errorMsg
     */
    private void handleRoomEventError(String errorType, String errorMsg) {
        // Unlike most events, an error with no callback is kept and replayed once on(ERROR, ...)
        // registers one.
        PeerError e = new PeerError(errorType, errorMsg);
        if (cbError != null) {
            cbError.onCallback(e);
        } else {
            queueDeferredEvent(RoomEventEnum.ERROR, e);
        }
    }

    /**
     * Event dispatcher : Log
     *
     * @param logMsgs
     */
    private void handleRoomEventLog(String[] logMsgs) {
        if (cbLog == null) {
            return;
        }

        try {
            JSONArray logs = new JSONArray();
            // Every entry must parse as a JSON object; one bad entry abandons the whole batch.
            // Example: a valid object followed by a non-JSON string raises JSONException, so cbLog
            // is not called and a room-error goes through the error path, queued if no error
            // callback is set.
            for (String logMsg : logMsgs) {
                logs.put(new JSONObject(logMsg));
            }

            cbLog.onCallback(logs);
        } catch (JSONException e) {
            handleRoomEventError("room-error", "invalid log messages.");
        }
    }

    /**
     * Event dispatcher : Open
     *
     * @param roomName
     */
    private void handleRoomEventOpen(String roomName) {
        if (cbOpen != null) {
            cbOpen.onCallback(roomName);
        } else {
            // An open event is queued when no callback is set yet, so a callback registered after
            // the room opened still receives the room name.
            queueDeferredEvent(RoomEventEnum.OPEN, roomName);
        }
    }

    /**
     * Event dispatcher : PeerJoin
     *
     * @param src remote peerId
     */
    private void handleRoomEventPeerJoin(String src) {
        if (cbPeerJoin == null) {
            return;
        }

        cbPeerJoin.onCallback(src);
    }

    /**
     * Event dispatcher : PeerLeave
     *
     * @param src remote peerId
     */
    private void handleRoomEventPeerLeave(String src) {
        if (cbPeerLeave == null) {
            return;
        }

        cbPeerLeave.onCallback(src);
    }

    /**
     * Event dispatcher : RemoveStream
     *
     * @param remoteStream
     */
    private void handleRoomEventRemoveStream(MediaStream remoteStream) {
        if (cbRemoveStream == null) {
            return;
        }

        cbRemoveStream.onCallback(remoteStream);
    }

    /**
     * Event dispatcher : Stream
     *
     * @param remoteStream
     */
    private void handleRoomEventStream(MediaStream remoteStream) {
        if (cbStream == null) {
            return;
        }

        cbStream.onCallback(remoteStream);
    }

    /**
     * Event observer
     *
     * @param event
     * @param callback
     */
    public void on(RoomEventEnum event, OnCallback callback) {
        // Registering replaces the earlier callback for that event, and passing null unregisters
        // it. Only OPEN and ERROR also replay payloads queued before registration.
        switch (event) {
            case STREAM:
                cbStream = callback;
                break;
            case REMOVE_STREAM:
                cbRemoveStream = callback;
                break;
            case OPEN:
                cbOpen = callback;
                dispatchQueuedEvent(event, callback);
                break;
            case CLOSE:
                cbClose = callback;
                break;
            case PEER_JOIN:
                cbPeerJoin = callback;
                break;
            case PEER_LEAVE:
                cbPeerLeave = callback;
                break;
            case ERROR:
                cbError = callback;
                dispatchQueuedEvent(event, callback);
                break;
            case DATA:
                cbData = callback;
                break;
            case LOG:
                cbLog = callback;
                break;
            default:
                break;
        }
    }

    /**
     * Send Data method.
     *
     * @param data
     * @return boolean result
     */
    public boolean send(Object data) {
        // Strings and byte arrays go to separate native senders; any other type, including null,
        // throws IllegalArgumentException rather than returning false.
        if (data instanceof String) {
            return nativeSendString((String) data);
        } else if (data instanceof byte[]) {
            return nativeSendByteArray((byte[]) data);
        }

        throw new IllegalArgumentException("Invalid data type: must be String or byte[]");
    }

    /**
     * Listener implements
     */
    private static class Listener implements NativeRoomEventListener {
        /**
         * Holds the Room weakly so the listener kept by native code does not keep the Room alive;
         * after collection, events are dropped.
         */
        private final WeakReference<Room> weakRoom;

        Listener(Room room) {
            weakRoom = new WeakReference<>(room);
        }

        @Override
        public void onClose(final String roomName) {
            // If the Room is already collected the event is ignored; otherwise the posted Runnable
            // holds the Room strongly until it runs.
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventClose(roomName);
                }
            });
        }

        @Override
        public void onConnectionDisconnected() {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventConnectionDisconnected();
                }
            });
        }

        @Override
        public void onConnectionDisconnected(final String peerId) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventConnectionDisconnected(peerId);
                }
            });
        }

        @Override
        public void onData(final String peerId, final Object obj) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventData(peerId, obj);
                }
            });
        }

        @Override
        public void onError(final String errorType, final String errorMsg) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventError(errorType, errorMsg);
                }
            });
        }

        @Override
        public void onLog(final String[] logs) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventLog(logs);
                }
            });
        }

        @Override
        public void onOpen(final String roomName) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventOpen(roomName);
                }
            });
        }

        @Override
        public void onPeerJoin(final String peerId) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventPeerJoin(peerId);
                }
            });
        }

        @Override
        public void onPeerLeave(final String peerId) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventPeerLeave(peerId);
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream remoteStream) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventRemoveStream(remoteStream);
                }
            });
        }

        @Override
        public void onStream(final MediaStream remoteStream) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }

            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventStream(remoteStream);
                }
            });
        }
    }
}
