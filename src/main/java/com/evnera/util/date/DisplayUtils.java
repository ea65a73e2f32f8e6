/*
 * Reads the screen height and width in pixels from the DisplayMetrics of the context's resources,
 * afresh on each call.
 */
package com.evnera.util.date;

import android.content.Context;

/**
 * Sizes of the current display in pixels.
 */
public class DisplayUtils {

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
