/*
 * Wraps a native media connection behind a Java API: each public operation forwards to a native
 * method. Native code reports stream, stream-removal, close and error events through a Listener
 * that holds the connection weakly. Each event is posted to the connection's looper executor,
 * which runs the matching handleEvent method and then the user callback registered through on().
 * Errors that arrive while no ERROR callback is set are queued and replayed when one is
 * registered; other events without a callback are dropped. A close event clears the queue and
 * destroys the connection.
 */
package io.zenlevik.Peer;

import io.zenlevik.Peer.Browser.MediaStream;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * MediaConnection クラスは、メディアのストリームデータ経路を表します。
 */
public final class MediaConnection extends BaseConnection {
    private static final String TAG = "ZenleVikAndroid_" + MediaConnection.class.getSimpleName();

    /**
     * MediaConnection に対するイベントです。
     */
    public enum MediaEventEnum {
        STREAM,
        REMOVE_STREAM,
        CLOSE,
        ERROR,
    }

    /**
     * Set by on() and read by the handleEvent methods on the executor. A null callback means the
     * event is ignored, except ERROR, which is queued instead.
     */
    private OnCallback cbStream;
    private OnCallback cbRemoveStream;
    private OnCallback cbClose;
    private OnCallback cbError;

    /**
     * Holds events that arrived before a callback existed, keyed by event type. In the shown code
     * only ERROR is ever queued, and its entry is removed once dispatchQueuedEvent has replayed
     * it.
     */
    private final ConcurrentHashMap<MediaEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue = new ConcurrentHashMap<>();

    /**
     * Started in the constructor and stopped in finalize. Every listener event and every queued
     * replay runs through it.
     */
    private final LooperExecutor listenerExecutor = new LooperExecutor(true);

    private volatile long nativeContext;

    /**
     * Kept for creation from native code. It starts neither the executor nor native
     * initialization.
     */
    private MediaConnection() {
        //JNI呼び出しでの生成を想定
    }

    MediaConnection(final long nativeContext, final Peer peer) {
        super(peer);
        // The executor is started before nativeInitialize hands over the listener, so it is
        // already running when the listener is able to post events to it.
        listenerExecutor.requestStart();
        this.nativeContext = nativeContext;
        nativeInitialize(peer, new Listener(this));
    }

    /**
     * 自分に対してコールをしてきた相手とのメディアコネクションを受けます。
     * 受けたコールのストリームデータはイベント STREAM で取得できます。
     */
    public void answer() {
        // A null stream and a null option are passed straight through to the native answer.
        answer(null, null);
    }

    /**
     * 自分に対してコールをしてきた相手とのメディアコネクションを受けます。
     * 受けたコールのストリームデータはイベント STREAM で取得できます。
     *
     * @param stream MediaStream オブジェクト
     */
    public void answer(final MediaStream stream) {
        answer(stream, null);
    }

    /**
     * 自分に対してコールをしてきた相手とのメディアコネクションを受けます。
     * 受けたコールのストリームデータはイベント STREAM で取得できます。
     *
     * @param stream MediaStream オブジェクト
     * @param option @class AnswerOption
     */
    public void answer(final MediaStream stream, final AnswerOption option) {
        nativeAnswer(stream, option);
    }

    /**
     * メディアコネクションを切断します。
     */
    public void close() {
        nativeClose();
    }

    @Override
    public String connectionId() {
        return nativeGetConnectionId();
    }

    @Override
    void destroy() {
        // Base-class cleanup runs first, then the native resources are disposed.
        super.destroy();
        nativeDispose();
    }

    @Override
    public void finalize() {
        // Native state is released before the executor is stopped. Any Throwable from the
        // superclass finalize is swallowed.
        nativeFinalize();
        listenerExecutor.requestStop();

        try {
            super.finalize();
        } catch (Throwable e) {
        }
    }

    @Override
    long getNativeContext() {
        return nativeContext;
    }

    @Override
    public boolean isOpen() {
        return nativeIsOpen();
    }

    @Override
    public String label() {
        return nativeGetLabel();
    }

    @Override
    public String metadata() {
        return nativeGetMetadata();
    }

    /**
     * MediaConnection イベントに対するリスナーを登録します。
     * イベント種別：STREAM, REMOVE_STREAM, CLOSE, ERROR
     *
     * @param mee @class MediaConnection.MediaEventEnum
     * @param cb  コールバックメソッド @interface OnCallback
     */
    public void on(final MediaEventEnum mee, final OnCallback cb) {
        switch (mee) {
            case STREAM:
                cbStream = cb;
                break;
            case REMOVE_STREAM:
                cbRemoveStream = cb;
                break;
            case CLOSE:
                cbClose = cb;
                break;
            case ERROR:
                cbError = cb;
                // Registering an ERROR callback replays errors queued while none was set. Passing
                // null also discards that queue, because the replay skips every item but still
                // removes the entry.
                dispatchQueuedEvent(mee, cb);
                break;
            default:
                //nop
                break;
        }
    }

    @Override
    public String peer() {
        return nativeGetPeerId();
    }

    /**
     * ストリームの切り替えを行います。
     *
     * @param stream MediaStream オブジェクト
     */
    public void replaceStream(final MediaStream stream) {
        nativeReplaceStream(stream);
    }

    @Override
    public String type() {
        return TYPE_MEDIA;
    }

    /**
     * The replay is posted to the executor instead of running inline. This way queued errors reach
     * cb on the same executor as live events.
     */
    private synchronized void dispatchQueuedEvent(final MediaEventEnum mee, final OnCallback cb) {
        listenerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(mee);
                if (queue == null) {
                    return;
                }

                for (final Object object : queue) {
                    if (cb == null) {
                        continue;
                    }
                    cb.onCallback(object);
                }
                callbackEventQueue.remove(mee);
            }
        });
    }

    @SuppressWarnings("unused")
    private void handleEventClose() {
        if (cbClose != null) {
            cbClose.onCallback(this);
        }

        // Queued errors are discarded after the close callback has run. Then destroy releases the
        // native state.
        callbackEventQueue.clear();
        destroy();
    }

    @SuppressWarnings("unused")
    private void handleEventError(final String code, final String message) {
        final PeerError error = new PeerError(code, message);
        if (cbError != null) {
            cbError.onCallback(error);
        } else {
            // Example: two errors arrive while no ERROR callback is set. Both are added to the
            // same queue and are delivered later, when on(ERROR, cb) is called.
            queueDeferredEvent(MediaEventEnum.ERROR, error);
        }
    }

    @SuppressWarnings("unused")
    private void handleEventRemoveStream(final MediaStream stream) {
        // Unlike errors, stream removals that arrive without a callback are not kept.
        if (cbRemoveStream == null) {
            return;
        }
        cbRemoveStream.onCallback(stream);
    }

    @SuppressWarnings("unused")
    private void handleEventStream(final MediaStream stream) {
        if (cbStream == null) {
            return;
        }
        cbStream.onCallback(stream);
    }

    /**
     * Reaches the connection through a WeakReference, so the listener passed to native code does
     * not itself keep the connection reachable. Once the connection has been collected, incoming
     * events are dropped.
     */
    private static class Listener implements NativeMediaConnectionEventListener {
        private final WeakReference<MediaConnection> weakConnection;

        Listener(final MediaConnection connection) {
            weakConnection = new WeakReference<>(connection);
        }

        public void onClose() {
            final MediaConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }

            // The Runnable captures connection strongly, so the connection stays reachable until
            // the handler has run.
            connection.listenerExecutor.execute(new Runnable() {
                public void run() {
                    connection.handleEventClose();
                }
            });
        }

        public void onError(final String code, final String message) {
            final MediaConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }

            connection.listenerExecutor.execute(new Runnable() {
                public void run() {
                    connection.handleEventError(code, message);
                }
            });
        }

        public void onRemoveStream(final MediaStream stream) {
            final MediaConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }

            connection.listenerExecutor.execute(new Runnable() {
                public void run() {
                    connection.handleEventRemoveStream(stream);
                }
            });
        }

        public void onStream(final MediaStream stream) {
            final MediaConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }

            connection.listenerExecutor.execute(new Runnable() {
                public void run() {
                    connection.handleEventStream(stream);
                }
            });
        }
    }

    private native void nativeAnswer(MediaStream ms, AnswerOption opt);
    private native void nativeClose();
    private native void nativeDispose();
    private native void nativeFinalize();
    private native String nativeGetConnectionId();
    private native String nativeGetLabel();
    private native String nativeGetMetadata();
    private native String nativeGetPeerId();
    private native void nativeInitialize(Peer peer, NativeMediaConnectionEventListener eventListener);
    private native boolean nativeIsOpen();
    private native void nativeReplaceStream(MediaStream ms);

    /**
     * Creates the per-type queue lazily on first use. The method is synchronized so that two
     * concurrent calls cannot each create a queue and lose one event.
     */
    private synchronized void queueDeferredEvent(final MediaEventEnum mee, final Object object) {
        ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(mee);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<>();
            callbackEventQueue.put(mee, queue);
        }

        queue.add(object);
    }

    /**
     * The callbacks native code invokes. Each one maps to a handleEvent method that runs on the
     * executor.
     */
    private interface NativeMediaConnectionEventListener {
        void onClose();
        void onError(String code, String message);
        void onRemoveStream(MediaStream stream);
        void onStream(MediaStream stream);
    }
}
