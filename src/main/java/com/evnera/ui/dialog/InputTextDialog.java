/*
 * A title-less dialog with an edit field whose title shows how many characters are left under a
 * count limit, and which hands the typed text to a listener on OK. The constructor inflates the
 * layout and adds a TextWatcher that rebuilds the title after every edit. It then sets the first
 * title, the initial text and a hard length filter, and binds the buttons. maxLength limits input
 * through the filter, while maxCount only drives the remaining-count suffix, so the two can
 * differ.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnera.R;

public class InputTextDialog extends Dialog {

    public interface OnTextSubmitListener {
        void onTextSubmitted(String text);
    }

    /**
     * May be null, in which case OK just closes the dialog.
     */
    OnTextSubmitListener listener;
    private TextView titleView;
    private EditText editText;
    private Button okButton;
    private Button cancelButton;
    private int maxLength = 0;
    private int maxCount = 0;

    /**
     * Short form with no message, no hint and the layout's own submit label.
     */
    public InputTextDialog(Activity activity, final String title, String initialText, int maxLength, int maxCount, OnTextSubmitListener listener) {
        this(activity, title, null, null, null, initialText, maxLength, maxCount, listener);
    }

    /**
     * message, hint and submitText may be null and then leave the layout defaults in place.
     * initialText must be non-null because its length is read below.
     */
    public InputTextDialog(Activity activity, final String title, String message, String hint, String submitText, String initialText, int maxLength, int maxCount, OnTextSubmitListener listener) {
        super(activity);
        this.listener = listener;
        this.maxLength = maxLength;
        this.maxCount = maxCount;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_text);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        titleView = findViewById(R.id.titleTv);
        editText = findViewById(R.id.editText);
        okButton = findViewById(R.id.okBtn);
        if (submitText != null) {
            okButton.setText(submitText);
        }
        cancelButton = findViewById(R.id.cancelBtn);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: maxCount 100 and 30 characters give the title plus a suffix showing 70.
                // At 0 remaining, whether the limit is reached or maxCount is 0, only the bare
                // title is shown.
                int remainingCount = remainingCount(InputTextDialog.this.maxCount, s.length());
                if (remainingCount == 0) {
                    titleView.setText(title);
                } else {
                    titleView.setText(title + getContext().getString(R.string.my_page_comment_remaining, remainingCount));
                }
            }
        });
        if (hint != null) {
            editText.setHint(hint);
        }
        if (message != null) {
            TextView messageView = findViewById(R.id.messageTv);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }

        // Sets the title before the text exists. The setText call below also fires
        // afterTextChanged, which computes the same value again.
        int remainingCount = remainingCount(maxCount, initialText.length());
        if (remainingCount == 0) {
            titleView.setText(title);
        } else {
            titleView.setText(title + getContext().getString(R.string.my_page_comment_remaining, remainingCount));
        }
        editText.setText(initialText);
        // The filter is installed after the initial text, so it limits only later input and does
        // not shorten initialText. A maxLength of 0 would block all typing.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        bindClickListeners();
    }

    /**
     * Clamps at zero. For example, maxCount 10 and length 12 give 0, which callers treat as "no
     * suffix".
     */
    private int remainingCount(int maxCount, int length) {
        int remainingCount = maxCount - length;
        return remainingCount < 0 ? 0 : remainingCount;
    }

    private void bindClickListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputTextDialog.this.onOkClicked(v);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputTextDialog.this.onCancelClicked(v);
            }
        });
    }

    /**
     * The listener gets the text before the dialog closes. Cancel closes the dialog with no
     * callback at all.
     */
    private void onOkClicked(View view) {
        if (listener != null) {
            listener.onTextSubmitted(editText.getText().toString());
        }
        dismiss();
    }

    private void onCancelClicked(View view) {
        dismiss();
    }
}
