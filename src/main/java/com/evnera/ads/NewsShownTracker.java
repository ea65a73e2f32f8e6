/*
 * Limits news to once per calendar day by storing the time it was last shown in shared
 * preferences. shouldShowNews returns true when nothing is stored or the stored time is not today,
 * and markNewsShown writes the current time.
 */
package com.evnera.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evnera.util.date.DateUtil;

import java.util.Date;

public class NewsShownTracker {

    public static boolean shouldShowNews(Context context) {
        Date lastDate = getLastNewsDate(context);
        return lastDate == null || !DateUtil.isToday(lastDate);
    }

    public static void markNewsShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("const_last_showed_news_date", new Date().getTime());
        editor.commit();
    }

    private static Date getLastNewsDate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE);
        long last = sp.getLong("const_last_showed_news_date", 0);
        // 0 is the default for a missing key and is read as never shown.
        if (last == 0) {
            return null;
        } else {
            return new Date(last);
        }
    }
}
