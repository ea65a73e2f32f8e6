/*
 * Static helpers over the postme_pref preferences file: two flags that read true when never set,
 * and the push registration token. Every write uses apply, so it takes effect in memory at once
 * and reaches disk in the background.
 */
package com.evnera.fcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push notification settings, both on until the user turns them off, and the push token last
 * sent to the server.
 */
public class PushSettings {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean("is_push_enabled", true);
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("is_push_enabled", enabled).apply();
    }

    public static boolean isVibrateEnabled(Context context) {
        return prefs(context).getBoolean("is_vibrate_enabled", true);
    }

    public static void setVibrateEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("is_vibrate_enabled", enabled).apply();
    }

    /**
     * Stored only after the server has accepted the token. clearRegToken removes the key instead
     * of storing an empty value.
     */
    public static void setRegToken(Context context, String token) {
        prefs(context).edit().putString("push_reg_token", token).apply();
    }

    public static void clearRegToken(Context context) {
        prefs(context).edit().remove("push_reg_token").apply();
    }
}
