// Stand-in for the Adjust tracking SDK (com.adjust.sdk.Adjust), which no registry serves.
package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

/**
 * Plain tracker: it keeps the config it was started with and logs the events it is given. The
 * advertising id is this device's ANDROID_ID, handed back on the main thread.
 */
public class Adjust {
    private static final String LOG_TAG = "Adjust";

    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    /**
     * Events sent before onCreate are dropped, as nothing is set up to receive them.
     */
    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            return;
        }
        // Logged only; Adjust sends it to its servers.
        Log.d(LOG_TAG, "event " + event.getEventToken() + " revenue " + event.getRevenue() + " "
                + event.getCurrency() + " (" + config + ")");
    }

    public static void getGoogleAdId(Context context, final OnDeviceIdsRead listener) {
        // Adjust reads the Google Play services advertising id; no ad id is fetched here.
        final String adId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGoogleAdIdRead(adId);
            }
        });
    }
}
