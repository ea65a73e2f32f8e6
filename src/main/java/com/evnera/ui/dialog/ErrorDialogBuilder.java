/*
 * Builds alert dialogs that report errors, each with a single OK button whose clicks go to the
 * caller's listener. The two factory methods take the error title and the API or network message
 * from string resources. Callers get back a builder rather than a shown dialog, so they call
 * show() themselves or change more settings first.
 */
package com.evnera.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evnera.R;

public class ErrorDialogBuilder extends AlertDialog.Builder {

    /**
     * Title-only form: no message is set, so the dialog shows just the title and the OK button.
     */
    public ErrorDialogBuilder(Context context, String title, DialogInterface.OnClickListener listener) {
        super(context);
        setTitle(title);
        setPositiveButton(context.getString(R.string.dialog_common_ok), listener);
    }

    public ErrorDialogBuilder(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        super(context);
        setTitle(title);
        setMessage(message);
        setPositiveButton(context.getString(R.string.dialog_common_ok), listener);
    }

    /**
     * Returns null for a null context, so chaining show() on the result throws a
     * NullPointerException unless the context is known to be non-null.
     */
    public static ErrorDialogBuilder createApiErrorDialog(Context context, DialogInterface.OnClickListener listener) {
        if (context == null) {
            return null;
        }
        String title = context.getString(R.string.dialog_common_title_err);
        String message = context.getString(R.string.dialog_common_message_api_err);
        return new ErrorDialogBuilder(context, title, message, listener);
    }

    /**
     * Same as the API variant but with the network message, and it also returns null for a null
     * context.
     */
    public static ErrorDialogBuilder createNetworkErrorDialog(Context context, DialogInterface.OnClickListener listener) {
        if (context == null) {
            return null;
        }
        String title = context.getString(R.string.dialog_common_title_err);
        String message = context.getString(R.string.dialog_common_message_network_err);
        return new ErrorDialogBuilder(context, title, message, listener);
    }
}
