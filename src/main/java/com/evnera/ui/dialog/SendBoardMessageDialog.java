/*
 * Builds an alert for typing a board message, with a live count of characters left against a limit
 * of 88. The send button passes the text to onSend, the neutral button calls onNeutral, and the
 * negative button just closes. The input and counter views are inflated once and kept in fields.
 * The text watcher, the button handler and the show listener from create() all work on those same
 * views.
 */
package com.evnera.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evnera.R;

public class SendBoardMessageDialog extends AlertDialog.Builder {
    private SendBoardMessageListener listener;
    private InputMethodManager inputMethodManager;
    private EditText messageInput;
    private TextView countText;

    public SendBoardMessageDialog(Context context, SendBoardMessageListener listener) {
        super(context);
        this.listener = listener;

        Resources resources = context.getResources();
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View v = layoutInflater.inflate(R.layout.dialog_send_board_message, null);
        this.setView(v);
        this.messageInput = v.findViewById(R.id.edit_board_message);
        this.countText = v.findViewById(R.id.edit_board_message_num);
        // Only afterTextChanged does any work; the other two callbacks are required by TextWatcher
        // and left empty.
        this.messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remaining characters are 88 minus the current length, so 80 typed characters
                // leave 8. The counter updates only after an edit, so it shows the layout's own
                // text until the first change.
                int remain = 88 - s.length();
                countText.setText(String.valueOf(remain));
            }
        });

        this.setTitle(resources.getString(R.string.dialog_send_board_message_title));

        this.setPositiveButton(resources.getString(R.string.dialog_send_board_message_positive_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SendBoardMessageDialog.this.listener != null) {
                            String msg = messageInput.getText().toString();
                            SendBoardMessageDialog.this.listener.onSend(msg);
                        }
                    }
                });
        // A null listener still lets the button close the dialog, with no callback.
        this.setNegativeButton(resources.getString(R.string.dialog_send_board_message_negative_button), null);
        this.setNeutralButton(resources.getString(R.string.dialog_send_board_message_netural_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (SendBoardMessageDialog.this.listener != null)
                    SendBoardMessageDialog.this.listener.onNeutral();
            }
        });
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

    public interface SendBoardMessageListener {
        public void onSend(String message);

        public void onNeutral();
    }
}
