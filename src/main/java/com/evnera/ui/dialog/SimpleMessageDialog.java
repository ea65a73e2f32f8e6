/*
 * Configures an alert builder with a title, a message and one positive button; callers still call
 * create or show on it.
 */
package com.evnera.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SimpleMessageDialog extends AlertDialog.Builder {
    public SimpleMessageDialog(Context context, String title, String message, String positiveButtonText,
                               DialogInterface.OnClickListener positiveButtonListener) {
        super(context);
        this.setTitle(title);
        this.setMessage(message);
        this.setPositiveButton(positiveButtonText, positiveButtonListener);
    }
}
