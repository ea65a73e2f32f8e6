/*
 * Presets the title, the message and localized OK and Cancel buttons. Callers still call create or
 * show and can change any setting first.
 */
package com.evnera.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evnera.R;

/**
 * OK/Cancel confirmation builder. Either listener may be null, and then that button only closes
 * the dialog.
 */
public class OkCancelDialogBuilder extends AlertDialog.Builder {

    public OkCancelDialogBuilder(Context context, String title, String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener) {
        super(context);
        setTitle(title);
        setMessage(message);
        setPositiveButton(context.getString(R.string.dialog_common_ok), positiveButtonListener);
        // Back closes the dialog without calling negativeButtonListener.
        setNegativeButton(context.getString(R.string.dialog_common_cancel), negativeButtonListener);
    }
}
