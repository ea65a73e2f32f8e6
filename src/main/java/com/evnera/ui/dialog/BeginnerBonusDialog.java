/*
 * Builds the beginner bonus offer dialog from a PurchaseOffer. BeginnerBonusFormatter supplies the
 * title, three description lines and the purchase button label, and the positive button goes
 * straight to the caller's listener. show only builds and returns the AlertDialog, so the caller
 * must still show it.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.data.model.PurchaseOffer;

public class BeginnerBonusDialog {
    /**
     * Kept as a field so the close button's listener can dismiss the dialog that show creates.
     */
    private AlertDialog dialog;

    public AlertDialog show(Activity activity, PurchaseOffer offer, DialogInterface.OnClickListener purchaseListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_beginner_bonus, null);

        ((TextView) dialogView.findViewById(R.id.dialog_beginner_bonus_title)).setText(com.evnera.util.app.BeginnerBonusFormatter.formatDialogBody(offer));
        ((TextView) dialogView.findViewById(R.id.dialog_beginner_bonus_description_one)).setText(com.evnera.util.app.BeginnerBonusFormatter.formatDescriptionOne(offer));
        ((TextView) dialogView.findViewById(R.id.dialog_beginner_bonus_description_two)).setText(com.evnera.util.app.BeginnerBonusFormatter.formatDescriptionTwo(offer));
        ((TextView) dialogView.findViewById(R.id.dialog_beginner_bonus_description_four)).setText(com.evnera.util.app.BeginnerBonusFormatter.formatDescriptionFour(offer));

        builder.setPositiveButton(com.evnera.util.app.BeginnerBonusFormatter.formatPositiveButton(offer), purchaseListener);

        dialog = builder.create();
        // The custom view is set on the created dialog, not on the builder. The close button in
        // that view dismisses the dialog.
        dialog.setView(dialogView);

        View closeButton = dialogView.findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
