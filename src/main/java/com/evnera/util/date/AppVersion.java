/*
 * Reads the app's own versionName from the package manager, and falls back to an empty string when
 * its package info can't be found.
 */
package com.evnera.util.date;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersion {

    /**
     * The manifest's versionName, or "" if the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
