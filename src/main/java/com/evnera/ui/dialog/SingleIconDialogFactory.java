/*
 * Builds a support-library alert from a custom single-button layout, filling the title, body and
 * button text when they are given, and returns it unshown.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evnera.R;

public class SingleIconDialogFactory {
    /**
     * @return the created dialog
     */
    public android.support.v7.app.AlertDialog createSingleIconDialog(Activity activity, String title, String body, String positiveText,
                                                                    final View.OnClickListener listener, boolean cancelable) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_single_icon_button, null);
        // The dialog is created first and the view set on it directly, so the click handler below
        // can capture this dialog and dismiss it.
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setView(layout);
        dialog.setCancelable(cancelable);

        if (title != null) {
            ((TextView) layout.findViewById(R.id.title)).setText(title);
        }

        // A null body hides its view with GONE so it takes no space. A null title or button text
        // leaves the layout's own text.
        if (body != null) {
            ((TextView) layout.findViewById(R.id.body)).setText(body);
        } else {
            layout.findViewById(R.id.body).setVisibility(View.GONE);
        }

        if (positiveText != null) {
            ((Button) layout.findViewById(R.id.positive_button)).setText(positiveText);
        }

        layout.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before calling the listener, so the listener runs after the dialog
                // starts closing.
                dialog.dismiss();
                listener.onClick(v);
            }
        });

        // Any exception while clearing the window background is swallowed, and the dialog is
        // returned with its default background.
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            // nothing to do
        }

        return dialog;
    }
}
