/*
 * An AlertDialog.Builder preset with a title, a message, and positive and negative buttons, each
 * with its own text and listener. Callers still create or show the dialog from the builder. A null
 * listener gives a button that only closes the dialog.
 */
package com.evnera.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialogBuilder extends AlertDialog.Builder {

    public ConfirmDialogBuilder(Context context,
                                String title, String message,
                                String positiveButtonText,
                                String negativeButtonText,
                                DialogInterface.OnClickListener positiveListener,
                                DialogInterface.OnClickListener negativeListener) {
        super(context);

        this.setTitle(title);
        this.setMessage(message);
        this.setPositiveButton(positiveButtonText, positiveListener);
        this.setNegativeButton(negativeButtonText, negativeListener);
    }

}
