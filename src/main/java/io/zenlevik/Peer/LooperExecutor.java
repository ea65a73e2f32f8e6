/*
 * Executor that runs tasks on an Android Looper. That is either a looper it prepares on its own
 * thread, or the main looper when built with runOnMainThread. requestStart starts the thread and
 * blocks until the Handler exists; execute, executePeriodic and cancelPeriodicTasks then go
 * through that Handler, and each does nothing while the executor is not running. requestStop
 * clears running and asks an owned looper to quit; the main looper is never quit.
 */
package io.zenlevik.Peer;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public final class LooperExecutor extends Thread implements Executor {
    private static final String TAG = "ZenleVikAndroid_" + LooperExecutor.class.getSimpleName();

    private final boolean runOnMainThread;
    private boolean running = false;
    private final Object looperStartingLockObj = new Object();
    private Handler handler = null;
    /**
     * Set only when the executor owns its looper. Otherwise it stays -1, which no thread id
     * equals, so every execute call is posted and never run inline.
     */
    private long executorThreadId = -1;

    /**
     * Wrappers of live periodic tasks; a wrapper reposts itself only while it is in this list.
     */
    private final List<Runnable> runnables = new LinkedList<>();



    public LooperExecutor() {
        this(false);
    }

    public LooperExecutor(final boolean runOnMainThread) {
        this.runOnMainThread = runOnMainThread;
    }

    public synchronized void cancelPeriodicTasks() {
        if (!running) {
            return;
        }

        for (Runnable r : runnables) {
            handler.removeCallbacks(r);
        }

        runnables.clear();
    }

    // Returns true if called on the current looper's thread.
    public boolean checkRunningOnLooperThread() {
        return Thread.currentThread().getId() == executorThreadId;
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
        if (!running) {
            return;
        }
        // When called from the looper thread, the task runs at once instead of waiting behind
        // queued messages.
        if (checkRunningOnLooperThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public synchronized void executePeriodic(final Runnable runnable,
                                             final long delayMillis, final long periodicMillis) {
        if (!running) {
            return;
        }

        // Reposts itself periodicMillis after each run finishes, so the period drifts by the
        // task's duration. It stops rescheduling once running is false or it is cancelled.
        Runnable runnableEx = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }

                runnable.run();
                synchronized (LooperExecutor.this) {
                    // A task cancelled meanwhile, even from within itself, is not posted again.
                    if (runnables.contains(this)) {
                        handler.postDelayed(this, periodicMillis);
                    }
                }
            }
        };

        runnables.add(runnableEx);
        handler.postDelayed(runnableEx, delayMillis);
    }

    /**
     * A Thread can be started only once, so after requestStop a second requestStart would throw
     * IllegalThreadStateException from start().
     */
    public synchronized void requestStart() {
        if (running) {
            return;
        }
        running = true;
        handler = null;
        start();

        // Wait for Hander allocation.
        synchronized (looperStartingLockObj) {
            while (handler == null) {
                try {
                    looperStartingLockObj.wait();
                } catch (InterruptedException e) {
                    // Interruption clears running, but the loop keeps waiting until run publishes
                    // the handler.
                    running = false;
                }
            }
        }
    }

    public synchronized void requestStop() {
        if (!running) {
            return;
        }
        running = false;
        handler.post(new Runnable() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void run() {
                // The main looper is left running. On API 18 and later, quitSafely lets messages
                // that are already due finish; quit on older versions drops pending ones.
                if (runOnMainThread) {
                    // NO-OP
                } else {
                    Looper looper = Looper.myLooper();
                    if (looper == null) {
                        return;
                    }
                    if (Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT) {
                        looper.quit();
                    } else {
                        looper.quitSafely();
                    }
                }
            }
        });
    }

    @Override
    public void run() {
        if (!runOnMainThread) {
            Looper.prepare();
            executorThreadId = Thread.currentThread().getId();
        }
        synchronized (looperStartingLockObj) {
            // Publishing the handler under the lock and notifying releases requestStart. With the
            // main looper, this thread then ends right away.
            handler = new Handler(runOnMainThread ? Looper.getMainLooper() : Looper.myLooper());
            looperStartingLockObj.notify();
        }
        if (!runOnMainThread) {
            Looper.loop();
        }
    }
}
