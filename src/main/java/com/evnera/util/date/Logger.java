/*
 * Sends debug messages and error stack traces to logcat under one fixed tag.
 */
package com.evnera.util.date;

import android.util.Log;

public class Logger {
    private static final String TAG = "evnera";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(Throwable error) {
        Log.e(TAG, error.getMessage(), error);
    }
}
