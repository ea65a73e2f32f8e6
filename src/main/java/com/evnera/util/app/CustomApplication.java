/*
 * Runs once per process. It saves the application context in a static field, loads the cached
 * video-call flag, and counts started activities so it can tell foreground from background. It
 * then starts tracking, content polling and the call poll loop. CallPoller reads isInForeground on
 * every tick, and the listener set here opens a call screen for an incoming call. Other static
 * values live in memory only, while isAdsRemoved reads preferences on each call.
 */
package com.evnera.util.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evnera.ads.CallPoller;
import com.evnera.ads.AdjustTracker;
import com.evnera.ads.ContentPoller;
import com.evnera.ads.FullScreenAd;
import com.evnera.data.model.CallInfo;
import com.evnera.ui.activity.CallPhoneActivity;
import com.evnera.ui.activity.VideoCallActivity;

/**
 * The app's Application. It holds the app-wide state the server info sets, and starts tracking,
 * message polling and call polling for the whole process.
 */
public class CustomApplication extends Application {
    /**
     * Static helpers across the app use this, so they get a NullPointerException if called before
     * onCreate sets it.
     */
    public static Context appContext;

    /**
     * Goes up on each activity start and down on each stop, so it counts the activities started
     * right now.
     */
    private static int startedActivities;
    private static boolean videoCallAvailable;
    /**
     * Start empty, so the getters return null only if a setter was given null.
     */
    private static String invitationBannerMessage = "";
    private static String inviteeRewardMessage = "";

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Until the server info arrives, the flag saved at the last start applies.
        videoCallAvailable = getSharedPreferences("postme_pref", MODE_PRIVATE)
                .getBoolean("available_video_call", false);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        AdjustTracker.initialize(this);
        ContentPoller.start();
        // Set before start, so that the first poll finds it; without one the loop waits.
        CallPoller.getInstance().setResultListener(new CallPoller.ResultListener() {
            @Override
            public void onResult(CallInfo callerInfo) {
                // Voice calls open CallPhoneActivity; every other type opens VideoCallActivity.
                Class activityClass = callerInfo.type.isVoice() ?
                        CallPhoneActivity.class : VideoCallActivity.class;
                Intent intent = new Intent(appContext, activityClass);
                intent.putExtra("is_received", true);
                intent.putExtra("caller_info", callerInfo);
                intent.putExtra("profile_image", callerInfo.image);
                // Needed because appContext is not an activity, and a call can arrive while no
                // screen is open.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        });
        // Called on the main thread, so the poll loop's Handler uses the main Looper.
        CallPoller.getInstance().start();
    }

    /**
     * True while at least one of the app's activities is started, i.e. on screen.
     */
    public static boolean isInForeground() {
        return startedActivities > 0;
    }

    public static boolean isVideoCallAvailable() {
        return videoCallAvailable;
    }

    public static void setVideoCallAvailable(boolean available) {
        // Memory only; the saved available_video_call value is not updated, so the next start
        // reads whatever was saved before.
        videoCallAvailable = available;
    }

    public static String getInvitationBannerMessage() {
        return invitationBannerMessage;
    }

    public static void setInvitationBannerMessage(String message) {
        invitationBannerMessage = message;
    }

    public static String getInviteeRewardMessage() {
        return inviteeRewardMessage;
    }

    public static void setInviteeRewardMessage(String message) {
        inviteeRewardMessage = message;
    }

    /**
     * The remove_ads flag that user/show last reported.
     */
    public static boolean isAdsRemoved() {
        // Reads preferences on every call, so no cached copy can go stale.
        return appContext.getSharedPreferences("postme_pref", MODE_PRIVATE).getBoolean("remove_ads", false);
    }

    /**
     * Shows the full-screen ad over the activity unless ads are removed.
     */
    public static void showFullBoardAd(Activity activity) {
        if (!isAdsRemoved()) {
            FullScreenAd.show(activity);
        }
    }
}
