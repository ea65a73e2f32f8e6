/*
 * The constructor builds the spinner: no title, a ProgressBar as the whole content and a
 * transparent window background. applyLightStyle also removes the dimming.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * A bare spinner over the activity, with no title or frame.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Activity activity) {
        super(activity);
        // Has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(activity));
        // Touches outside do not close it, but Back still cancels it because the dialog stays
        // cancelable.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Stops dimming the screen behind, so the activity stays fully visible under the spinner.
     */
    public void applyLightStyle() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
