/*
 * Builds, without showing, a non-cancelable support-library dialog from a layout whose single
 * wired button forwards taps to the caller's listener.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.evnera.R;

public class RegisterIdfaSuccessDialogFactory {

    public android.support.v7.app.AlertDialog createIdfaSuccessDialog(Activity activity, final View.OnClickListener listener) {
        final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_register_idfa_success, null);

        final android.support.v7.app.AlertDialog dialog = alertDialogBuilder.create();

        dialog.setView(view);

        dialog.setCancelable(false);

        // The handler does not close the dialog. Since back and outside taps cannot close it
        // either, the listener has to dismiss it.
        final View positive_button = view.findViewById(R.id.register_idfa_success_positive_button);
        positive_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onClick(v);

            }
        });

        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
        }

        return dialog;
    }

}
