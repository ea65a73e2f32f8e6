/*
 * Builds a non-cancelable alert with a text field for a bug report message. The positive button
 * hands the typed text to onSend, and the negative button calls onCancel. The inflated input is
 * kept in a field, so the button handler and the show listener added in create() work on the same
 * view. create() opens the soft keyboard on that view when the dialog appears.
 */
package com.evnera.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evnera.R;

public class CallPhoneBugReportDialog extends AlertDialog.Builder {
    private BugReportListener listener;
    private InputMethodManager inputMethodManager;
    private EditText messageInput;

    public CallPhoneBugReportDialog(Context context, BugReportListener listener) {
        super(context);
        this.listener = listener;
        // With cancel turned off, back presses and outside taps do not close the dialog, so only
        // the two buttons end it.
        this.setCancelable(false);

        Resources resources = context.getResources();
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent because the builder attaches it as the dialog's custom view.
        View v = layoutInflater.inflate(R.layout.dialog_call_phone_bug_report, null);
        this.setView(v);
        this.messageInput = v.findViewById(R.id.edit_board_message);

        this.setTitle(resources.getString(R.string.dialog_call_phone_bug_report_title));
        this.setMessage(resources.getString(R.string.dialog_call_phone_bug_report_message));

        this.setPositiveButton(
                resources.getString(R.string.dialog_call_phone_bug_report_positive_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null listener is allowed: the button still closes the dialog and only
                        // the callback is skipped.
                        if (CallPhoneBugReportDialog.this.listener != null) {
                            String msg = messageInput.getText().toString();
                            CallPhoneBugReportDialog.this.listener.onSend(msg);
                        }
                    }
                });
        // The label comes from the send-board-message negative string, the same resource
        // SendBoardMessageDialog uses.
        this.setNegativeButton(resources.getString(R.string.dialog_send_board_message_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (CallPhoneBugReportDialog.this.listener != null) {
                    CallPhoneBugReportDialog.this.listener.onCancel();
                }
            }
        });
    }

    /**
     * Returns the same input view the positive button reads, so callers can prefill or inspect it
     * before showing.
     */
    public EditText getMessageInput(){
        return this.messageInput;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface i) {
                inputMethodManager.showSoftInput(messageInput, 0);
            }
        });
        return dialog;
    }

    public interface BugReportListener {
        public void onSend(String message);

        public void onCancel();
    }
}
