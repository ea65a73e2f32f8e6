/*
 * Shows the agreement layout in a full-width dialog with no title bar, which closes from its close
 * button.
 */
package com.evnera.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.evnera.R;

public class AgreementDialog extends Dialog {
    private ImageButton closeButton;

    public AgreementDialog(Context context) {
        super(context);
        // The title bar must be turned off before setContentView. The window is then stretched to
        // full width, with its height following the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_agreement);
        getWindow().setLayout(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        closeButton = findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
