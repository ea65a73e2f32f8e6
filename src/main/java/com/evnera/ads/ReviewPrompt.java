package com.evnera.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnera.util.date.DateUtil;

import java.util.Date;

/**
 * Decides whether to ask for a store review: at most once a day until the user has reviewed.
 * The caller records each display under review_dialog_display_date.
 */
public class ReviewPrompt {
    private SharedPreferences prefs;

    public ReviewPrompt(Context context) {
        prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
    }

    public boolean shouldShowReviewDialog() {
        if (prefs.getBoolean("is_reviewed", false)) {
            return false;
        }
        long last = prefs.getLong("review_dialog_display_date", 0L);
        return last == 0L || !DateUtil.isToday(new Date(last));
    }

    public void markReviewed() {
        prefs.edit().putBoolean("is_reviewed", true).apply();
    }
}
