/*
 * Builds list dialogs without showing them. createSingleChoiceDialog maps the tapped row back to
 * its string and passes it to an ItemSelectListener. createItemsDialog hands the raw row clicks to
 * a DialogInterface listener.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class SingleChoiceDialogBuilder extends AlertDialog.Builder {

    public interface ItemSelectListener {
        void onItemSelected(String item);
    }

    private SingleChoiceDialogBuilder(Activity activity, String title, final String[] items, ItemSelectListener listener) {
        super(activity);

        this.listener = listener;

        setTitle(title);
        setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped row, so it indexes the same array that supplied
                // the labels.
                String selectedItem = items[which];
                if(SingleChoiceDialogBuilder.this.listener != null){
                    SingleChoiceDialogBuilder.this.listener.onItemSelected(selectedItem);
                }
            }
        });

    }

    public static AlertDialog createSingleChoiceDialog(Activity activity, String title, final String[] items, ItemSelectListener listener) {
        SingleChoiceDialogBuilder dialogBuilder = new SingleChoiceDialogBuilder(activity, title, items, listener);
        AlertDialog dialog = dialogBuilder.create();
        // A tap outside closes the list without calling the listener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public static AlertDialog createItemsDialog(Activity activity, String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(items, listener);
        return builder.create();
    }

    /**
     * Set once in the private constructor. When null, taps just close the list.
     */
    private ItemSelectListener listener;
}
