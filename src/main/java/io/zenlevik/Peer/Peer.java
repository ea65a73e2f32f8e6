package io.zenlevik.Peer;

import android.content.Context;

import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.MediaStream;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.ContextUtils;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.VideoCapturer;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * The PeerObject class. This class is the main object in ZenleVik that
 * represents the local peer. The constructor accepts a Context, an
 * optional peer ID and a PeerOption object. Once the object is ready, the 'OPEN' event
 * will fire. Once it is created, the PeerObject behaves like a 'connections' object:
 * it is an event emitter, has an 'identity'. This 'identity' is
 * used by other peers to connect to this peer. A remote peer initiates a
 * connection via 'connect' or 'call' with our locally generated PeerId.
 */
public final class Peer {
    /**
     * Process-wide flag so that ContextUtils.initialize runs only for the first Peer constructed;
     * later Peers skip it even if they pass a different Context.
     */
    private static boolean contextInitialized;
    private static final String TAG = "ZenleVikAndroid_" + Peer.class.getSimpleName();

    /**
     * Handle of the native peer object. It is volatile because the native side and the listener
     * thread can read it from threads other than the one that created the Peer.
     */
    private volatile long nativeContext;

    // Context field is never modified through the lifetime of the object, so we make it final.
    private final Context context;
    // All connections including MediaConnection and DataConnection
    public final Map<String, ArrayList<BaseConnection>> connections = new HashMap<String, ArrayList<BaseConnection>>();

    /**
     * Starts true and becomes false only when OPEN arrives. It goes back to true on DISCONNECTED.
     * disconnect() and reconnect() do not change it directly; they wait for those events.
     */
    private boolean _disconnected;
    private boolean _destroyed;
    private DebugLevelEnum debugLevel = DebugLevelEnum.NO_LOGS;
    /**
     * Holds events that fired before a callback was registered, kept per event type in arrival
     * order. Only OPEN and ERROR are ever queued here. Events of other types are dropped when no
     * callback is set.
     */
    private final ConcurrentHashMap<PeerEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue = new ConcurrentHashMap<PeerEventEnum, ConcurrentLinkedQueue<Object>>();
    //a EGL common EglBase object
    private EglBase rootEglBase;
    /**
     * Guards creating and releasing rootEglBase so that setup and cleanup cannot interleave.
     */
    private final Object eglLock = new Object();
    // Executes the event callbacks
    private final LooperExecutor listenerExecutor = new LooperExecutor(true);

    /**
     * Each event type has one callback slot, and registering again replaces it. cbListAllPeers is
     * one-shot: it is cleared after it has been answered.
     */
    private OnCallback cbOpen;
    private OnCallback cbDisconnected;
    private OnCallback cbError;
    private OnCallback cbClose;
    private OnCallback cbCall;
    private OnCallback cbConnection;
    private OnCallback cbAuthExpiresIn;
    private OnCallback cbListAllPeers;

    /**
     * Constructs the Peer object.
     * @param context The context. Usually, Activity or Service, and so on.
     * @param peerId The peer ID to use, or null.
     * @param option PeerOption
     */
    // if peerId is null, peerId is assigned by signaling server
    public Peer(final Context context, String peerId, final PeerOption option) {
        // The order matters below. The WebRTC context is initialised before native init. The
        // executor is started before nativeInitialize, so any event native code raises during init
        // has a running thread to land on. The EGL base must exist before hardware acceleration is
        // set up, because that step dereferences rootEglBase.
        this.context = context;

        // Turns WebRTC's own debug output off, whatever debugLevel says.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);

        synchronized (this) {
            if (!Peer.contextInitialized) {
                ContextUtils.initialize(context);
                Peer.contextInitialized = true;
            }
        }

        // Native WebRTC gets the application context, so it does not keep an Activity alive.
        nativeInitializeWebRTC(context.getApplicationContext());

        this._disconnected = true;
        this._destroyed = false;

        listenerExecutor.requestStart();


        // OpenSL ES is blacklisted, and therefore not used, when option.opensles is false. option
        // must not be null.
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(!option.opensles);

        nativeInitialize(new PeerEventListener(this), peerId, option);

        this.setupEGLBase();
        // The same shared context is passed for local and remote rendering.
        this.nativeInitVideoHwAcceleration(this.rootEglBase.getEglBaseContext(), this.rootEglBase.getEglBaseContext());
    }

    /**
     * Constructs the Peer object without a peer ID.
     * @param context The context. Usually, Activity or Service, and so on.
     * @param option PeerOption
     */
    public Peer(Context context, PeerOption option) {
        this(context, null, option);
    }


    /**
     * Adds a connection.
     * <br>
     * @param peerId the destination peerId.
     * @param connection the connection object to be added.
     */
    private void addConnection(String peerId, BaseConnection connection) {
        // A list is created on the first connection to a peerId. Later connections to the same
        // peer are appended, and the same object can appear twice.
        ArrayList<BaseConnection> cons = connections.get(peerId);
        if (cons == null) {
            cons = new ArrayList<BaseConnection>();
            connections.put(peerId, cons);
        }
        cons.add(connection);
    }

    /**
     * clean up the used EglBase.
     */
    private void cleanupEGLBase() {
        // The null check makes repeated cleanup a no-op. After this, every EglBase getter returns
        // null.
        synchronized (this.eglLock) {
            if (null != this.rootEglBase) {
                this.rootEglBase.release();
                this.rootEglBase = null;
            }
        }
    }

    /**
     * Clears all connections
     */
    private void clearAllConnections() {
        this.connections.clear();
    }

    /**
     * Creates VideoCapturer from the MediaConstraints.
     * <br>
     * @param enumerator a CameraEnumerator object.
     * @param videoConstraints MediaConstraints object for adding a local VideoTrack to MediaStream.
     * <br>
     * @return a created VideoCapturer object.
     */
    private static VideoCapturer createCameraCapturer(CameraEnumerator enumerator, MediaConstraints videoConstraints) {
        // Any position other than FRONT is treated as a request for a non-front camera.
        boolean isFrontFace = (MediaConstraints.CameraPositionEnum.FRONT == videoConstraints.cameraPosition);
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, check whether any front facing camera exists
        boolean hasFrontCamera = false;
        // Facing is only honoured when at least one front camera exists. Without one, any device
        // is accepted.
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                hasFrontCamera = true;
                break;
            }
        }

        // Takes the first device that matches and yields a capturer. Example: with devices [back0,
        // front1], FRONT picks front1 and BACK picks back0. With only [back0], FRONT still picks
        // back0.
        for (String deviceName : deviceNames) {
            boolean isFrontFacing = enumerator.isFrontFacing(deviceName);
            boolean select = false;
            if (hasFrontCamera) {
                if (isFrontFace && isFrontFacing) {
                    select = true;
                } else if (!isFrontFace && !isFrontFacing) {
                    select = true;
                }
            } else {
                select = true;
            }

            if (select) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                // A device whose capturer cannot be created is skipped, and the next matching
                // device is tried.
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Reached when the device list is empty, or when a front camera exists but none matches
        // the requested facing.
        return null;
    }

    /**
     * Dispatches a queued event.
     * <br>Note: Callback from native code always has only 1 parameter.
     * @param type {@link PeerEventEnum} of the event.
     * @param callback a callback function that receives the event.
     */
    synchronized private void dispatchQueuedEvent(final PeerEventEnum type, final OnCallback callback) {
        // Replay happens later on the listener thread, not inside on(). It therefore runs after
        // any events already posted there.
        listenerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(type);
                if (queue == null) {
                    return;
                }

                // Queued events are delivered in arrival order.
                for (Object object : queue) {
                    // With a null callback the events are not delivered, but the queue is still
                    // removed below, so they are discarded.
                    if (callback == null) {
                        continue;
                    }
                    callback.onCallback(object);
                }

                // Removing the queue ensures each queued event is replayed at most once.
                callbackEventQueue.remove(type);
            }
        });
    }

    /**
     * remainingSec reaches the callback boxed as a Long.
     */
    private void handlePeerEventAuthExpiresIn(long remainingSec){
        if (cbAuthExpiresIn != null) {
            cbAuthExpiresIn.onCallback(remainingSec);
        }
    }

    private void handlePeerEventCall(MediaConnection mediaConnection) {
        // Recorded before the user callback, so the callback already finds the connection in
        // connections.
        addConnection(mediaConnection.peer(), mediaConnection);

        if (cbCall != null) {
            cbCall.onCallback(mediaConnection);
        }
    }

    /**
     * Handles PeerEvent.CLOSE.
     */
    private void handlePeerEventClose() {
        // The user is notified first, while connections still holds every connection. The callback
        // receives null.
        if (cbClose != null) {
            cbClose.onCallback(null);
        }
        clearAllConnections();
        // The native side is disposed only after the Java-side lists are emptied.
        nativeDispose();
        // Events still waiting for OPEN or ERROR callbacks are dropped on close.
        callbackEventQueue.clear();
    }

    /**
     * Handles PeerEvent.Connection.
     */
    private void handlePeerEventConnection(DataConnection dataConnection) {
        addConnection(dataConnection.peer(), dataConnection);

        if (cbConnection != null) {
            cbConnection.onCallback(dataConnection);
        }
    }

    /**
     * Handles a closed connection by removing it from the connection lists.
     * @param connectionNativeContext Native context of the target connection.
     */
    private void handlePeerEventConnectionClosed(long connectionNativeContext) {
        // Matches by native handle in every peer's list. A peer whose list becomes empty keeps its
        // key in the map.
        for (ArrayList<BaseConnection> connections : this.connections.values()) {
            // Matches are collected first and removed afterwards, so the list being iterated is
            // not modified mid-loop.
            ArrayList<BaseConnection> connectionToRemove = new ArrayList<BaseConnection>();
            for (BaseConnection connection : connections) {
                if (connection.getNativeContext() == connectionNativeContext) {
                    connectionToRemove.add(connection);
                }
            }
            for (BaseConnection connectionToClose : connectionToRemove) {
                connections.remove(connectionToClose);
            }
        }
    }

    /**
     * Handles connection disconnected.
     * @param connectionNativeContext Native context of the target connection.
     */
    private void handlePeerEventConnectionDisconnected(long connectionNativeContext) {
        // This only closes matching connections; it does not remove them from connections.
        for (ArrayList<BaseConnection> connectionList : this.connections.values()) {
            for (BaseConnection connection : connectionList) {
                if (connection.getNativeContext() == connectionNativeContext) {
                    if (connection instanceof MediaConnection) {
                        ((MediaConnection)connection).close();
                    } else if (connection instanceof DataConnection) {
                        ((DataConnection)connection).close();
                    }
                }
            }
        }
    }

    /**
     * Handles PeerEvent.DISCONNECTED.
     * @param peerId connection id.
     */
    private void handlePeerEventDisconnected(String peerId) {
        // The flag is updated even when no callback is registered. DISCONNECTED is not queued, so
        // it is lost in that case.
        this._disconnected = true;
        if (cbDisconnected == null) {
            return;
        }
        cbDisconnected.onCallback(peerId);
    }

    /**
     * Handles PeerEvent.ERROR.
     * @param errType error type string
     * @param errMessage error string
     */
    private void handlePeerEventError(String errType, String errMessage) {
        // The type string is mapped case-insensitively, and unknown strings become UNKNOWN.
        PeerError error = new PeerError(errType, errMessage);
        if (cbError != null) {
            cbError.onCallback(error);
        } else {
            // Kept until on(ERROR, ...) replays it. When reached from call, connect or joinRoom,
            // this runs on the caller's thread, not the listener thread.
            queueDeferredEvent(PeerEventEnum.ERROR, error);
        }
    }

    /**
     * Handles PeerEvent.ListAllPeer.
     * @param peerIds All Peers connect to ZenleVik signaling server with same API key.
     */
    private void handlePeerEventListAllPeers(String[] peerIds) {
        // With no pending request the result is dropped.
        if (cbListAllPeers == null) {
            return;
        }

        JSONArray dataArray = new JSONArray();
        // A null array from native code becomes an empty JSONArray.
        if (peerIds != null) {
            for (String peerId : peerIds) {
                dataArray.put(peerId);
            }
        }

        cbListAllPeers.onCallback(dataArray);
        // Cleared so that the next listAllPeers call is accepted.
        cbListAllPeers = null;
    }

    /**
     * Handles PeerEvent.OPEN.
     * @param peerId opened peerId.
     */
    private void handlePeerEventOpen(String peerId) {
        // Set before the callback runs, so isDisconnected() is already false inside it.
        _disconnected = false;
        if (cbOpen != null) {
            cbOpen.onCallback(peerId);
        } else {
            // Replayed when on(OPEN, ...) is registered.
            queueDeferredEvent(PeerEventEnum.OPEN, peerId);
        }
    }

    /**
     * Calls the remote peer.
     * @param peerId call target peerId.
     * @param mediaStream The party that receives the connection event receives it via this mediaStream.
     * <br>
     * @return MediaConnection
     * <br>
     * You can use MediaConnection to set callbacks, etc. A connection has not been established yet at this point. To establish a connection, you need to use {@link MediaConnection#answer()}.
     */
    public MediaConnection call(String peerId, MediaStream mediaStream) {
        return call(peerId, mediaStream, null);
    }


    /**
     * Calls the remote peer.
     * @param peerId call target peerId.
     * @param mediaStream The party that receives the connection event receives it via this mediaStream.
     * @param option MediaConnection optional
     * <br>
     * @return MediaConnection
     * <br>
     * You can use MediaConnection to set callbacks, etc. A connection has not been established yet at this point. To establish a connection, you need to use {@link MediaConnection#answer()}.
     */
    public MediaConnection call(String peerId, MediaStream mediaStream, CallOption option) {
        // A null peerId raises an "invalid-id" ERROR event and returns null. Other peerId values
        // are passed through unchecked.
        if(null == peerId) {
            handlePeerEventError("invalid-id", "Peer ID is invalid");
            return null;
        }

        long nativeObj = nativeCall(peerId, mediaStream, option);
        // A zero native handle means the call was not created. null is returned without an ERROR
        // event from this method.
        if(0L == nativeObj) return null;

        MediaConnection mediaConnection = new MediaConnection(nativeObj, this);
        // Outgoing connections are tracked under the target peerId, the same way incoming ones
        // are.
        addConnection(peerId, mediaConnection);
        return mediaConnection;
    }


    /**
     * Creates a DataConnection to the destination peer.
     * @param peerId the destination peerId.
     * <br>
     * @return  DataConnection
     * <br>
     * You can use DataConnection to set callbacks, etc.
     */
    public DataConnection connect(String peerId) {
        return connect(peerId, null);
    }

    /**
     * Creates a DataConnection to the destination peer.
     * @param peerId the destination peerId.
     * @param options the optional information for this DataConnection. Example: set reliable or serialization.
     * <br>Optional
     * <br>
     * @return  DataConnection
     * <br>
     * You can use DataConnection to set callbacks, etc.
     */
    public DataConnection connect(String peerId, ConnectOption options) {
        // Same rules as call: a null peerId gives an "invalid-id" ERROR event, and a zero handle
        // gives a silent null.
        if(null == peerId) {
            handlePeerEventError("invalid-id", "Peer ID is invalid");
            return null;
        }

        long nativeObj = nativeConnect(peerId, options);
        if(0L == nativeObj) return null;

        DataConnection data = new DataConnection(nativeObj, this);
        addConnection(peerId, data);
        return data;
    }

    private native long nativeConnect(String peerId, ConnectOption options);


    /**
     * Destroys the Peer and releases the common EglBase.
     */
    public void destroy() {
        // The flag is set before native teardown, so isDestroyed() is true while it runs.
        this._destroyed = true;

        this.nativeDestroy();
        // EGL is released after the native peer. Every EglBase getter returns null from here on.
        this.cleanupEGLBase();
    }

    /**
     * Destroys the Peer connection to the signaling server.
     * The connection to the signaling server is broken, but the MediaConnection and DataConnection to the Peers will remain active.
     */
    public void disconnect() {
        this.nativeDisconnect();
    }

    /**
     * deallocated Peer object.
     * <br>
     * Note: It will be called automatically. It should not be called from the application executed on the Android OS,
     * because it cannot be accurately know when this method may be called because it is executed on Android OS's GC
     * so that it may cause a problem.
     */
    @Override
    public void finalize() {
        // Native peer state is finalised before the listener thread is asked to stop.
        this.nativeFinalize();

        this.listenerExecutor.requestStop();

        // Any Throwable from Object.finalize is swallowed, so the WebRTC teardown below still
        // runs.
        try {
            super.finalize();
        } catch(Throwable e) {
        }

        // Static WebRTC teardown runs last, after this peer's native state is gone.
        nativeFinalizeWebRTC();
    }


    /**
     * Returns the context.
     * <br>
     * @return The context.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Returns the DebugLevelEnum SDK internal logging detail level
     * <br>
     * @return DebugLevelEnum
     */
    public DebugLevelEnum getDebugLevel() {
        return debugLevel;
    }

    /**
     *
     * Currently, set the same rootEglBase.
     * @return EglBase in order to perform rendering of local moving images.
     */
    public EglBase getLocalEglBase() {
        // Local, remote and root getters all return the same EglBase instance.
        return this.rootEglBase;
    }

    /**
     *
     * Currently, set the same rootEglBase.
     * @return EglBase in order to perform rendering of remote moving images.
     */
    public EglBase getRemoteEglbase() {
        return this.rootEglBase;
    }

    /**
     This method returns EglBase common object.
     * <br>
     * @return EglBase common object.
     * <br>
     * Note: You can get the EglBase instance so that EglRenderer.init of your own can be set.
     * For example, please use peer.getRootEglBase().getEglBaseContext() for the 1st argument
     * as below:
     * <br>
     * mEglRenderer.init(peer.getRootEglBase().getEglBaseContext(), EglBase.CONFIG_PLAIN, null);
     */
    public EglBase getRootEglBase() {
        return this.rootEglBase;
    }

    /**
     * Returns a MediaStream acquired based on the MediaConstraints.
     * <br>
     * @param mediaConstraints MediaConstraints from which you acquire 'video/audio' MediaStream.
     * <br>
     * @return If 'video/audio' is acquired, the MediaStream is returned.
     * <br>
     * Note: The MediaStream class has the APIs, MediaStream#attachVideoRenderer() and MediaStream#detachVideoRenderer(), to operate VideoRenderer easily.
     */
    public MediaStream getUserMedia(MediaConstraints mediaConstraints) {
        // Video
        MediaStream mediaStream = null;
        VideoCapturer videoCapturer = null;
        // When videoFlag is false no capturer is created, and null is passed to native code.
        if(mediaConstraints.videoFlag) {
            CameraEnumerator enumerator;
            // Camera2 is used when the device supports it; otherwise Camera1 is used.
            if (Camera2Enumerator.isSupported(this.context)) {
                enumerator = new Camera2Enumerator(this.context);
            } else {
                enumerator = new Camera1Enumerator(true);
            }
            videoCapturer = createCameraCapturer(enumerator, mediaConstraints);
            // If video was requested but no camera matches, the result is null and native code is
            // not called.
            if (null == videoCapturer) {
                return null;
            }
        }

        // Requires rootEglBase, which is null after destroy().
        long nativeObj = this.nativeGetUserMedia(this.context, mediaConstraints, this.rootEglBase.getEglBaseContext(), this.rootEglBase.getEglBaseContext(), videoCapturer);
        // Capture starts only after native code has returned a stream handle. On 0 the capturer is
        // never started but disposed, and null is returned.
        if(0L != nativeObj) {
            mediaStream = new MediaStream(this, nativeObj, videoCapturer, false);
            if (videoCapturer != null) {
                // Arguments are width, height and frame rate, taken as the constraints' maximums.
                videoCapturer.startCapture(mediaConstraints.maxWidth, mediaConstraints.maxHeight, mediaConstraints.maxFrameRate);
            }
        } else if (videoCapturer != null) {
            videoCapturer.dispose();
        }
        return mediaStream;
    }

    /**
     * Return this Peer's peer id.
     * This can be used to connect to this peer from others.
     * <br>
     * @return PeerId
     */
    public String identity() {
        return this.nativeGetPeerId();
    }

    /**
     * This Peer is destroyed.
     * <br>
     * @return true/false
     * <br>
     * It will be returned depending on whether this Peer is destroyed.
     */
    public boolean isDestroyed() {
        return this._destroyed;
    }

    /**
     * This Peer is disconnected from the server.
     * <br>
     * @return true/false
     * <br>
     * It will be returned depending on whether this Peer is disconnected.
     *
     */
    public boolean isDisconnected() {
        return this._disconnected;
    }

    /**
     * Join/Create room.
     * <br>
     * @param roomName Name to be assigned to this room.
     * @param roomOption The optional information for this room. Example: RoomMode or information about media.
     * <br>Optional
     * <br>
     * @return SFURoom or MeshRoom.
     */
    public Room joinRoom(String roomName, RoomOption roomOption) {
        Room room = null;
        // A null option raises a "room-error" ERROR event. roomName is not checked here.
        if(null == roomOption) {
            handlePeerEventError("room-error", "Room option is invalid");
            return null;
        }

        switch(roomOption.mode) {
            case SFU: {
                long nativeObj = nativeJoinSFURoom(roomName, roomOption);
                if(0L != nativeObj) {
                    room = new SFURoom(nativeObj, this);
                }
                break;
            }
            case MESH: {
                long nativeObj = nativeJoinMeshRoom(roomName, roomOption);
                if(0L != nativeObj) {
                    room = new MeshRoom(nativeObj, this);
                }
                break;
            }
            // Any other mode returns null without an ERROR event.
            default: break;
        }

        return room;
    }

    /**
     * List all Peer connect to ZenleVik signaling server with same API key.
     * <br>
     * @param callback List all Peer Callback
     * <br> callback(Object object)
     * <br> * Object to JSONArray
     * <br>
     * Note: This method will be passed all Peer IDs as an argument in OnCallback.
     */
    public void listAllPeers(OnCallback callback) {
        // A null callback is ignored, and no request is sent.
        if(null == callback) {
            return;
        }

        // Only one request can be pending at a time. A second caller gets a NO_ERROR PeerError
        // synchronously, while the first request continues.
        if(null != cbListAllPeers) {
            callback.onCallback(new PeerError());
            return;
        }

        // Stored before the native request, so the reply handler finds it.
        cbListAllPeers = callback;
        nativeListAllPeers();
    }

    /**
     Registers a callback function that will be called when the indicated event occurs.
     * <br>
     * param peerEvent the event type to be notified. Please refer to document for {@link PeerEventEnum}.
     * <br>One of the [PeerEventEnum]s (PeerEventEnum.OPEN, PeerEventEnum.CLOSE,
     * PeerEventEnum.DISCONNECTED, PeerEventEnum.ERROR, PeerEventEnum.CALL, PeerEventEnum.CONNECTION,
     * PeerEventEnum.AUTH_EXPIRES_IN)
     * <br>
     * param callback event listener callback.
     * <ul>
     * <li>callback(Object object) {} = PeerEventEnum.OPEN (peerId String)
     * <li>callback(Object object) {} = PeerEventEnum.CLOSE ignored
     * <li>callback(Object object) {} = PeerEventEnum.DISCONNECTED (peerId String)
     * <li>callback(Object object) {} = PeerEventEnum.ERROR (PeerError object)
     * <li>callback(Object object) {} = PeerEventEnum.CALL (MediaConnection object)
     * <li>callback(Object object) {} = PeerEventEnum.CONNECTION (DataConnection object)
     * </ul>
     * <br>
     * see OnCallback
     * <br>
     * Note: The registered callback function(OnCallback#onCallback()) will be executed
     * on a dedicated thread other than the Main thread.
     * Therefore, if you need to execute the particular process on the Main thread,
     * execute it in the Handler.
     * <br>
     * {@code
     * You need to obtain the Main thread's Looper and MessageQueue by Looper.getMainLooper()
     * <br>
     * and initialize Handler by the obtained them.
     * <br>
     * When passing the data to the function you want to execute,
     * <br>
     * create Message and post it by using obtain method.
     * <br>
     *     Looper looper = Looper.getMainLooper();
     *     Handler handler = new Handler(looper) {
     *         @Override
     *         public void handleMessage(Message message) {
     *
     *             // Handle message
     *             Object callbackObject = message.obj;
     *             //OnCallback#onCallback  Object - {MediaConnection, DataConnection, PeerError, String}
     *         }
     *     };
     *
     *      OnCallback callback = new OnCallback() {
     *          @Override
     *          public void onCallback(Object object) {
     *
     *             Message msg = Message.obtain(handler, 0, object);
     *             handler.sendMessage(msg);
     *          }
     *      };
     *      peer.on(PeerEventEnum.OPEN, callback);
     *      peer.on(PeerEventEnum.CLOSE, callback);
     *      peer.on(PeerEventEnum.DISCONNECTED, callback);
     *      peer.on(PeerEventEnum.ERROR, callback);
     *      peer.on(PeerEventEnum.CALL, callback);
     *      peer.on(PeerEventEnum.CONNECTION, callback);
     * }
     */
    public void on(PeerEventEnum peerEvent, OnCallback callback) {
        // Registering replaces the previous callback, and null clears it. Only OPEN and ERROR
        // replay queued events.
        switch (peerEvent) {
            case OPEN:
                // Replays any OPEN that fired before registration.
                cbOpen = callback;
                dispatchQueuedEvent(peerEvent, callback);
                break;
            case CLOSE:
                cbClose = callback;
                break;
            case DISCONNECTED:
                cbDisconnected = callback;
                break;
            // Replays every ERROR queued before registration, in order.
            case ERROR:
                cbError = callback;
                dispatchQueuedEvent(peerEvent, callback);
                break;
            case CALL:
                cbCall = callback;
                break;
            case CONNECTION:
                cbConnection = callback;
                break;
            case AUTH_EXPIRES_IN:
                cbAuthExpiresIn = callback;
                break;
            // OPEN_WS and any other value are ignored.
            default:
                break;
        }
    }

    /**
     * DestroyS the Peer connection to the signaling server and then, attempts to reconnect with the same peerId.
     */
    public void reconnect() {
        this.nativeReconnect();
    }

    /**
     * Update auth token, set next token to PeerCredential.authToken.
     * <br>
     * @param credential the new credential.
     */
    public void updateCredential(PeerCredential credential) {
        nativeUpdateCredential(credential);
    }

    /**
     * Save an event object in the ConcurrentLinkedQueue of its PeerEvent.
     * If the queue already exists, the object is added to it.
     * <br>
     * @param type {@link PeerEventEnum} The event whose queue stores the object.
     * @param object event object to store.
     */
    synchronized private void queueDeferredEvent(PeerEventEnum type, Object object) {
        // Synchronized so that two threads queueing the first event of a type cannot each create a
        // queue and lose one.
        ConcurrentLinkedQueue<Object> _queue = callbackEventQueue.get(type);
        if (_queue == null) {
            _queue = new ConcurrentLinkedQueue<Object>();
            callbackEventQueue.put(type, _queue);
        }
        _queue.add(object);
    }

    /**
     * setupEGLBase is for a EglBase and TextureViewRender has a common context.
     * Currently, the local/remote rendering is set to use a common shared context.
     */
    private void setupEGLBase() {
        synchronized (this.eglLock) {
            // Idempotent: an existing EglBase is kept.
            if(null == this.rootEglBase) {
                // Create common EGL base.
                this.rootEglBase = EglBase.create();
            }
        }
    }

    /**
     * Joins a SFU room.
     * <br>
     * @param roomName Name to be assigned to this room.
     * @param roomOption The optional information for this room. Example: RoomMode or information about media.
     * <br>
     * @return native handle of the SFURoom, or 0.
     */
    private native long nativeJoinSFURoom(String roomName, RoomOption roomOption);

    /**
     * Joins a Mesh room.
     * <br>
     * @param roomName Name to be assigned to this room.
     * @param roomOption The optional information for this room. Example: RoomMode or information about media.
     * <br>
     * @return native handle of the MeshRoom, or 0.
     */
    private native long nativeJoinMeshRoom(String roomName, RoomOption roomOption);
    
    /**
     * Returns 0 when the call cannot be created.
     */
    private native long nativeCall(String peerId, MediaStream mediaStream, CallOption option);

    private native String nativeGetPeerId();
    private native void nativeDestroy();
    private native void nativeDisconnect();
    private native long nativeGetUserMedia(Context context, MediaConstraints mediaConstraits, EglBase.Context sharedContextLocal, EglBase.Context sharedContextRemote, VideoCapturer videoCapturer);
    private native void nativeDispose();

    private native void nativeInitialize(NativePeerEventListener listener, String peerId, PeerOption option);
    private native void nativeFinalize();
    private native void nativeReconnect();
    private native void nativeUpdateCredential(PeerCredential credential);

    // WebRTC
    private static native void nativeInitializeWebRTC(Context context);
    /**
     * Process-wide counterpart of nativeInitializeWebRTC, called from finalize.
     */
    private static native void nativeFinalizeWebRTC();

    // Request for list all Peer.
    private native void nativeListAllPeers();

    private native long nativeCreateVideoSource(EglBase.Context sharedContext);
    private native void nativeInitializeVideoCapturer(Context context, VideoCapturer videoCapturer, long nativePeerContext, VideoCapturer.CapturerObserver capturerObserver);

    private native void nativeInitVideoHwAcceleration(EglBase.Context sharedContextLocal, EglBase.Context sharedContextRemote);

    static {
        // Load the native library 'libzenlevik.so'
        System.loadLibrary("zenlevik");
    }

    /**
     * Peer Event Listener for JNI.
     * <br><small><b>Remarks:</b></small> Native Peer Event Listener (Interface) will be used by JNI.
     * <br>
     * see OnCallback
     */
    private interface NativePeerEventListener {
        /**
         * Called by native code, possibly from native threads. Each implementation posts to
         * listenerExecutor instead of handling the event inline.
         */
        void onOpen(String peerId);
        void onClose();
        void onDisconnected(String peerId);
        void onError(String errType, String errMessage);
        void onConnection(DataConnection dataConnection);
        void onCall(MediaConnection mediaConnection);
        void onConnectionClosed(long nativeContext);
        void onListAllPeers(String[] peers);
        void onAuthExpiresIn(long remainingSec);
        void onConnectionDisconnected(long nativeContext);
    }

    /**
     * Internal listener that passed to JNI to get Peer event callbacks.
     */
    private static final class PeerEventListener implements NativePeerEventListener {
        /**
         * Weak reference, so the native side holding this listener does not keep the Peer
         * reachable. This lets finalize run.
         */
        private final WeakReference<Peer> weakPeer;

        PeerEventListener(Peer peer) {
            this.weakPeer = new WeakReference<Peer>(peer);
        }

        @Override
        public void onOpen(final String peerId) {
            // Events arriving after the Peer has been collected are dropped.
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }

            // Handlers run one at a time on the listener thread, in the order native code raised
            // them.
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventOpen(peerId);
                }
            });
        }

        @Override
        public void onClose() {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }

            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventClose();
                }
            });
        }

        @Override
        public void onDisconnected(final String peerId) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }

            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventDisconnected(peerId);
                }
            });
        }

        @Override
        public void onError(final String errType, final String errMessage) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }

            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventError(errType, errMessage);
                }
            });
        }

        @Override
        public void onConnection(final DataConnection dataConnection) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }

            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventConnection(dataConnection);
                }
            });

        }

        @Override
        public void onCall(final MediaConnection mediaConnection) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }

            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventCall(mediaConnection);
                }
            });
        }

        @Override
        public void onConnectionClosed(final long nativeContext) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }

            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventConnectionClosed(nativeContext);
                }
            });
        }

        @Override
        public void onConnectionDisconnected(final long nativeContext) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }

            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventConnectionDisconnected(nativeContext);
                }
            });
        }

        @Override
        public void onListAllPeers(final String[] peerIds) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }

            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventListAllPeers(peerIds);
                }
            });
        }

        @Override
        public void onAuthExpiresIn(final long remainingSec) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }

            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventAuthExpiresIn(remainingSec);
                }
            });
        }
    }

    /**
     * Peer events. Use this enum type with Peer.on().
     */
    public enum PeerEventEnum {
        /**
         * Fires when you have successfully connected to the ZenleVik cloud
         * and are ready to connect (via calls and DataConnections)
         * to other peers. This event passes the peer ID as a
         * String to the callback.
         */
        OPEN,
        /**
         * on() ignores this value, and no handler raises it.
         */
        OPEN_WS,
        /**
         * Fires when another peers connects to you and a DataConnection is
         * established. This event passes a DataConnection object to the callback which can then be used
         * to transfer data.
         */
        CONNECTION,
        /**
         * Fires when another peers calls you. This event passes a
         * MediaConnection object to the callback.
         */
        CALL,
        /**
         * Fires when all connections have ended.
         */
        CLOSE,
        /**
         * Receives a disconnect Peer event from cloud or you get no connection to the Peer.
         */
        DISCONNECTED,
        /**
         * Fires when an error occurs. This event passes a PeerError object to the callback.
         */
        ERROR,
        /**
         * Delivers the remaining seconds as a Long.
         */
        AUTH_EXPIRES_IN
    }


    /**
     * Manage debug levels.
     * <br>(default)DebugLevelEnum.NO_LOGS: prevents logging.
     * <br>DebugLevelEnum.ONLY_ERROR: logs errors only.
     * <br>DebugLevelEnum.ERROR_AND_WARNING: logs errors and warnings.
     * <br>DebugLevelEnum.ALL_LOGS: logs all messages.
     */
    public enum DebugLevelEnum {
        NO_LOGS, ONLY_ERROR, ERROR_AND_WARNING, ALL_LOGS
    }

    public enum PeerTypeEnum {
        ZENLEVIK, PEERJS
    }
}
