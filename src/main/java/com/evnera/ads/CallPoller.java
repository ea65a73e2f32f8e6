/*
 * Runs one self-rescheduling poll loop on a Handler, shared through a single instance. Each tick
 * either asks for the current target's status and passes it to the CountListener, or, when no
 * target is set, asks for caller info and passes an incoming call to the ResultListener. Setters
 * change targetId, enabled and the listeners between ticks, and the loop reads them on every tick
 * and again when an answer returns. The next tick is posted only after the previous answer, so at
 * most one request is in flight.
 */
package com.evnera.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.evnera.data.model.CallInfo;
import com.evnera.a.task.CallStatusTask;
import com.evnera.a.task.CallerInfoTask;
import com.evnera.util.app.CustomApplication;

/**
 * This class forms continuously recurring tasks to periodically fetch the call
 * status.
 */
public class CallPoller {
    /**
     * Marks a cleared target, which pauses polling. A target of 0 polls caller info instead, and a
     * positive target polls that target's call status.
     */
    private static long INVALID_VALUE = -1L;
    /**
     * Eagerly created. Its monitor is the lock that setTargetId and hasTarget share.
     */
    private static CallPoller instance = new CallPoller();

    /**
     * The loop asks this session on every tick whether a token exists.
     */
    private UserSession userSession;
    /**
     * All ticks run on the Looper of the thread that first called start.
     */
    private Handler handler = null;
    private Runnable pollTask = null;
    // the target ID to poll the status of
    private long targetId = 0L;
    /**
     * setEnabled(false) makes the next tick wait 5 seconds and drops any caller-info answer that
     * arrives meanwhile.
     */
    private boolean enabled = true;
    private ResultListener resultListener;
    private CountListener countListener;

    /**
     * Private, so the instance from getInstance is the only one.
     */
    private CallPoller() {
        // hidden
    }

    public static CallPoller getInstance() {
        return instance;
    }

    /**
     * Uses the same lock as hasTarget.
     */
    public void setTargetId(long targetId) {
        synchronized (instance) {
            this.targetId = targetId;
        }
    }

    public void setCountListener(CountListener countListener) {
        this.countListener = countListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only the first call builds the loop. Later calls replace userSession only, because stop()
     * never clears handler. new Handler() binds to the calling thread's Looper.
     */
    public synchronized void start() {
        userSession = new UserSession();
        // only start if not started already
        if (handler != null) {
            return;
        }
        handler = new Handler();
        pollTask = new Runnable() {
            @Override
            public void run() {
                // Returning without a postDelayed ends the loop for good, but this class never
                // sets these fields back to null after start.
                if (handler == null) {
                    return;
                }
                if (pollTask == null) {
                    return;
                }
                // While the app is in the background, has no token, is disabled or has a cleared
                // target, the loop rechecks every 5 seconds.
                if (!CustomApplication.isInForeground()
                        || !userSession.hasToken()
                        || !enabled
                        || targetId == INVALID_VALUE) {
                    // wait 5 seconds and check again
                    handler.postDelayed(pollTask, 5000L);
                    return;
                }
                // Only non-cleared targets reach this point, so this splits positive ids (status
                // polling) from 0 and any other negative value (caller info).
                if (hasTarget()) {
                    // get target status
                    new CallStatusTask(CustomApplication.appContext,
                            targetId,
                            new CallStatusTask.CallStatusListener() {
                                @Override
                                public void onResult(CallStatusTask.CallStatusResult result) {
                                    // The answer arrives after the tick, so the loop state is
                                    // checked again before rescheduling.
                                    if (handler == null) {
                                        return;
                                    }
                                    if (pollTask == null) {
                                        return;
                                    }
                                    // A failed status request still reschedules, so an error only
                                    // skips one count update.
                                    if (result.success) {
                                        if (countListener != null) {
                                            countListener.onCount(result.status);
                                        }
                                    }
                                    // wait 5 seconds and check again
                                    handler.postDelayed(pollTask, 5000L);
                                }
                            }).execute(new Long[0]);
                } else {
                    // With no listener there is nothing to show an incoming call, so no request is
                    // made.
                    if (resultListener == null) {
                        // wait 5 seconds and check again
                        handler.postDelayed(pollTask, 5000L);
                        return;
                    }
                    // The flags are read on every tick, so a change takes effect at the next one.
                    SharedPreferences sp = CustomApplication.appContext
                            .getSharedPreferences("postme_pref",
                                    Context.MODE_PRIVATE);
                    boolean phonePermitted = sp.getBoolean(
                            "is_call_phone_permit", false);
                    boolean videoPermitted = sp.getBoolean(
                            "is_video_call_permit", false);
                    // With neither permission set, the caller-info request is skipped and checked
                    // again in 5 seconds.
                    if (!phonePermitted && !videoPermitted) {
                        handler.postDelayed(pollTask, 5000L);
                        return;
                    }
                    // get caller information
                    new CallerInfoTask(CustomApplication.appContext,
                            new CallerInfoTask.CallerInfoListener() {
                                @Override
                                public void onResult(CallerInfoTask.CallerInfoResult result) {
                                    if (handler == null) {
                                        return;
                                    }
                                    if (pollTask == null) {
                                        return;
                                    }
                                    // enabled and the target are checked again because they may
                                    // have changed while the request ran.
                                    if (enabled && targetId != INVALID_VALUE) {
                                        // A failed request is ignored and polling goes on.
                                        if (result.success) {
                                            // A result is delivered only when video calls are
                                            // available or the call is a voice call.
                                            if ((CustomApplication.isVideoCallAvailable()
                                                    || result.callerInfo.type.isVoice())
                                                && resultListener != null) {
                                                resultListener.onResult(
                                                        result.callerInfo);
                                            }
                                        }
                                    }
                                    // Reschedules whatever the outcome, including when the answer
                                    // was dropped.
                                    handler.postDelayed(pollTask, 5000L);
                                }
                            }).execute(new Long[0]);
                }
            }
        };
        // start tasks
        handler.post(pollTask);
    }

    public void clearTarget() {
        // Pauses instead of switching modes: ticks keep firing every 5 seconds but make no
        // request.
        setTargetId(INVALID_VALUE);
    }

    /**
     * Both 0 and the cleared value -1 return false.
     */
    public boolean hasTarget() {
        synchronized (instance) {
            return targetId > 0L;
        }
    }

    /**
     * Switches the loop to caller-info polling and drops the count listener. The loop itself keeps
     * running.
     */
    public void stop() {
        setTargetId(0L);
        // A status answer still in flight then finds no listener and is dropped, though the loop
        // still reschedules.
        setCountListener(null);
    }

    /**
     * Gets the status of each successful status answer for the current target.
     */
    public interface CountListener {
        void onCount(int status);
    }

    public interface ResultListener {
        void onResult(CallInfo callerInfo);
    }
}
