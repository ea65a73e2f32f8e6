/*
 * Shows a help dialog once a day until the user opts out. Both facts are kept in the app's shared
 * preferences under keys the caller gives. Callers check shouldShowHelp and then call
 * showHelpDialog with the same two keys.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.util.date.DateUtil;

import java.util.Date;

public class HelpDialogUtil {

    public static void showHelpDialog(final Activity activity, int titleResId, int descriptionResId, final String prefKey, final String timeKey) {
        final SharedPreferences pref = activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The negative button is the opt-out: it writes true under prefKey, and from then on
        // shouldShowHelp returns false. OK only closes the dialog.
        ConfirmDialogBuilder helpDialogBuilder = new ConfirmDialogBuilder(activity,
                activity.getString(titleResId),
                null,
                activity.getString(R.string.button_common_ok),
                activity.getString(R.string.common_help_dialog_negative_button),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(prefKey, true);
                        editor.apply();
                    }
                }
        );

        View contentView = inflater.inflate(R.layout.dialog_help, null);
        TextView text = contentView.findViewById(R.id.dialog_help_text);
        // The description resource is rendered as HTML.
        text.setText(Html.fromHtml(activity.getString(descriptionResId)));
        helpDialogBuilder.setView(contentView);

        AlertDialog helpDialog = helpDialogBuilder.create();
        helpDialog.setCanceledOnTouchOutside(false);
        helpDialog.show();

        // The show time is saved as soon as the dialog opens, so closing it in any way still
        // counts for today.
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(timeKey, new Date().getTime());
        editor.apply();
    }

    public static boolean shouldShowHelp(Activity activity, String prefKey, String timeKey) {
        SharedPreferences pref = activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        if (pref.getBoolean(prefKey, false)) {
            return false;

        } else {
            // A value of -1 means the dialog was never shown. Otherwise help is due again once the
            // saved time is no longer today; for example, a dialog shown yesterday evening shows
            // again this morning.
            long lastTime = pref.getLong(timeKey, -1);
            return lastTime == -1 || !DateUtil.isToday(new Date(lastTime));
        }
    }
}
