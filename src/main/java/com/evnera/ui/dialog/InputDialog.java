/*
 * createDialog makes and prefills the EditText and passes it to the private constructor. The
 * constructor caps the text length, puts the field in a non-cancelable builder, and wires OK to
 * the InputListener. The created dialog then opens the keyboard when it is shown.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evnera.R;

/**
 * Builder for a single-line text input dialog, obtained through createDialog.
 */
public class InputDialog extends AlertDialog.Builder {
	private InputListener listener;

	public interface InputListener {
		void onInput(String name);
	}

	private InputDialog(Activity activity, final EditText editText, String title, Integer maxLength, InputListener listener) {
		super(activity);
		this.listener = listener;
		// maxLength is unboxed here, so it must not be null. The filter cuts typed or pasted text
		// to that many characters.
		editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength)});
		// Because the dialog is not cancelable, the back key does not close it; only OK or Cancel
		// does.
		this.setCancelable(false);
		this.setTitle(title);
		this.setView(editText);
		this.setPositiveButton(getContext().getString(R.string.dialog_common_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = editText.getText().toString();
				// With a null listener, OK only closes the dialog.
				if (InputDialog.this.listener != null) {
					InputDialog.this.listener.onInput(text);
				}

			}
		});
		this.setNegativeButton(getContext().getString(R.string.dialog_common_cancel), null);


	}

	public static AlertDialog createDialog(final Activity activity, String title, String text, Integer maxLength, InputListener listener) {
		final EditText editText = new EditText(activity);
		if (text != null) {
			editText.setText(text);
		}
		editText.setInputType(InputType.TYPE_CLASS_TEXT);

		InputDialog dialog = new InputDialog(activity, editText, title, maxLength, listener);
		AlertDialog alertDialog = dialog.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The keyboard is requested in onShow because the EditText is attached to a window
				// only once the dialog is showing.
				final InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(editText, 0);

			}
		});

		return alertDialog;
	}
}
