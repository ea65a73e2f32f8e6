/*
 * Builds a non-cancelable rating dialog. The first rating change closes it and reports the rating
 * as an int, and Cancel closes it without any callback.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;

import com.evnera.R;

public class ReviewDialogFactory {

    public interface RatingListener {
        void onRated(int rating);
    }

    public static AlertDialog createReviewDialog(final Activity activity, final RatingListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(false).setTitle(activity.getString(R.string.dialog_review_title));
        alertDialogBuilder.setNegativeButton(R.string.dialog_common_cancel, null);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_review, null);
        final RatingBar ratingBar = view.findViewById(R.id.dialog_review_rating_bar);
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setView(view);
        // Any rating change, whether from the user or not, closes the dialog and reports the
        // rating. The cast truncates, so 3.5 is reported as 3.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                dialog.dismiss();
                listener.onRated((int)rating);
            }
        });
        return dialog;
    }
}
