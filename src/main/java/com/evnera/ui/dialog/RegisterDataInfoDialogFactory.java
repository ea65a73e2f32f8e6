/*
 * Builds a non-cancelable support-library dialog that shows a token split into groups of three.
 * Its one button closes the dialog and then calls the caller's listener.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.evnera.R;

public class RegisterDataInfoDialogFactory {

    public android.support.v7.app.AlertDialog createDataInfoDialog(Activity activity, String token, final View.OnClickListener listener) {
        final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_register_data_info, null);

        // Alert Dialog生成
        final android.support.v7.app.AlertDialog dialog = alertDialogBuilder.create();

        dialog.setView(view);

        dialog.setCancelable(false);

        // Example: "123456789" is shown as "123 456 789". A null token or one of any other length
        // leaves the token view as the layout defines it.
        if (token != null && token.length() == 9) {
            String localToken = token.substring(0, 3) + " " + token.substring(3, 6) + " " + token.substring(6, 9);
            TextView tokenTv = view.findViewById(R.id.token);
            tokenTv.setText(localToken);
        }

        final View positive_button = view.findViewById(R.id.positive_button);
        positive_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the dialog before the callback runs. The listener must be non-null.
                dialog.dismiss();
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
