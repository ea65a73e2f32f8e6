/*
 * Builds, without showing, a confirmation dialog that lists the registration entries next to
 * agreement text rendered from an HTML string resource. Taps on the agreement text and the
 * positive button go straight to the caller's listeners. The negative button only closes the
 * dialog. The positive handler here does not close the dialog, so closing it on confirm is up to
 * positiveListener.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.evnera.R;

public class RegisterConfirmDialogFactory {

    public AlertDialog createConfirmDialog(Activity activity, String nickname, String prefecture, String gender, String birthday,
                                           final View.OnClickListener agreementListener, final View.OnClickListener positiveListener) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_register_confirm, null);

        // Alert Dialog生成
        final AlertDialog dialog = alertDialogBuilder.create();

        dialog.setView(view);

        // Outside touches are ignored, but the dialog stays cancelable, so the back key can still
        // close it.
        dialog.setCanceledOnTouchOutside(false);

        // Each null entry leaves that row's text as the layout defines it.
        if (nickname != null) {
            TextView nicknameTv = view.findViewById(R.id.register_confirm_nickname);
            nicknameTv.setText(nickname);
        }

        if (prefecture != null) {
            TextView prefectureTv = view.findViewById(R.id.register_confirm_area);
            prefectureTv.setText(prefecture);
        }

        if (gender != null) {
            TextView genderTv = view.findViewById(R.id.register_confirm_gender);
            genderTv.setText(gender);
        }

        if (birthday != null) {
            TextView birthdayTv = view.findViewById(R.id.register_confirm_birthday);
            birthdayTv.setText(birthday);
        }

        final TextView agreement = view.findViewById(R.id.register_confirm_agreement);
        // Html.fromHtml turns the markup in the resource into styled text.
        agreement.setText(Html.fromHtml(activity.getString(R.string.register_confirm_message)));
        // The listeners are called directly, so agreementListener and positiveListener must be
        // non-null, or a tap throws a NullPointerException.
        agreement.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementListener.onClick(v);
            }
        }));
        final View positive_button = view.findViewById(R.id.register_confirm_positive_button);
        positive_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                positiveListener.onClick(v);
            }
        });
        final View negative_button = view.findViewById(R.id.register_confirm_negative_button);
        negative_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Lets the layout draw its own frame. Any exception here is ignored, and the dialog keeps
        // its default background.
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
        }

        return dialog;
    }

}
