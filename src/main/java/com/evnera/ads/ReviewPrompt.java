/*
 * Reads and writes the review state in postme_pref and hands the once-a-day decision to
 * HelpDialogUtil.shouldShowHelp, passing the flag key and the date key.
 */
package com.evnera.ads;

import android.app.Activity;
import android.content.Context;

import com.evnera.ui.dialog.HelpDialogUtil;

/**
 * Decides whether to ask for a store review: at most once a day until the user has reviewed, by
 * the same rule as the help dialogs. The caller records each display under review_dialog_display_date.
 */
public class ReviewPrompt {
    private Activity activity;

    public ReviewPrompt(Activity activity) {
        this.activity = activity;
    }

    public boolean shouldShowReviewDialog() {
        return HelpDialogUtil.shouldShowHelp(activity, "is_reviewed", "review_dialog_display_date");
    }

    public void markReviewed() {
        // Written with apply, so the flag is in memory at once and reaches disk in the background.
        activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE).edit().putBoolean("is_reviewed", true).apply();
    }
}
