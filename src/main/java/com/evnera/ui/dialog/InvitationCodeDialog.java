/*
 * Shows a non-cancelable dialog for entering an invitation code, submits the code through a
 * loader, and reports the outcome in follow-up alerts. createDialog must run first, because it
 * stores the activity and dialog that requestInvitationCode and its callbacks read. A submit shows
 * a progress dialog and restarts loader 49 with an InvitationCodeLoader. When the result arrives,
 * the code tears the loader down and chooses the alert text by result code. Result codes 200 and
 * 409, and the skip button, each write false to "show_register_invitation_code_dialog" in the
 * "postme_pref" preferences.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evnera.R;
import com.evnera.a.loader.InvitationCodeLoader;
import com.evnera.util.app.ProgressDialogs;

public class InvitationCodeDialog {

    private Activity activity;
    private AlertDialog dialog;
    private EditText invitationCodeEditText;

    /**
     * Called from the submit button with the field's current text.
     */
    private void requestInvitationCode(final String invitationCode) {
        final ProgressDialog progressDialog = ProgressDialogs.createProgressDialog(activity, activity.getString(R.string.progress_dialog_updating_now), false);
        progressDialog.show();
        // restartLoader replaces any existing loader with id 49, so each tap starts a new request
        // carrying the current code instead of reusing an earlier result.
        activity.getLoaderManager().restartLoader(49, null, new LoaderManager.LoaderCallbacks() {
            InvitationCodeLoader loader;

            @Override
            public Loader onCreateLoader(int id, Bundle args) {
                loader = new InvitationCodeLoader(activity, invitationCode);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader loader, Object result) {
                // Destroying the loader as soon as the result arrives stops the LoaderManager from
                // delivering the same result to this callback again.
                activity.getLoaderManager().destroyLoader(49);
                progressDialog.dismiss();

                // The result is cast without a check, so the loader must deliver a RegisterResult.
                // When success is false, the generic API error is shown and the entry dialog stays
                // open for another try.
                final InvitationCodeLoader.RegisterResult registerResult = (InvitationCodeLoader.RegisterResult) result;
                if (!registerResult.success) {
                    ErrorDialogBuilder.createApiErrorDialog(activity, null).show();
                } else {
                    // Both 200 and 409 mark the prompt as done, but 409 still gets its own error
                    // text below.
                    if (registerResult.resultCode == 200 || registerResult.resultCode == 409) {
                        SharedPreferences preferences = activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("show_register_invitation_code_dialog", false);
                        editor.apply();
                    }
                    String title;
                    String message;
                    // On 200, the alert's OK button also closes the entry dialog.
                    if (registerResult.resultCode == 200) {
                        title = activity.getString(R.string.dialog_invitation_code_success_title);
                        message = registerResult.dialogMessage;
                        new AlertDialog.Builder(activity)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(activity.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        // 404, 406 and 409 each have their own title and message. Every other code
                        // falls through to the default pair.
                        if (registerResult.resultCode == 404) {
                            title = activity.getString(R.string.dialog_invitation_code_error_404_title);
                            message = activity.getString(R.string.dialog_invitation_code_error_404_message);
                        } else if (registerResult.resultCode == 406) {
                            title = activity.getString(R.string.dialog_invitation_code_error_406_title);
                            message = activity.getString(R.string.dialog_invitation_code_error_406_message);
                        } else if (registerResult.resultCode == 409) {
                            title = activity.getString(R.string.dialog_invitation_code_error_409_title);
                            message = activity.getString(R.string.dialog_invitation_code_error_409_message);
                        } else {
                            title = activity.getString(R.string.dialog_invitation_code_error_default_title);
                            message = activity.getString(R.string.dialog_invitation_code_error_default_message);
                        }
                        new AlertDialog.Builder(activity)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(activity.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                                        // The entry dialog closes only for a code that set the
                                        // flag above. For 404, 406 and other codes it stays open
                                        // so the user can enter another code.
                                        if (registerResult.resultCode == 200 || registerResult.resultCode == 409) {
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .show();
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader loader) {
                // NOP
            }
        });
    }

    /**
     * Creates the dialog but does not show it; the caller shows it. Because it is not cancelable,
     * the back key cannot close it, so it closes only through the skip button or a 200 or 409
     * result.
     */
    public AlertDialog createDialog(Activity activity) {
        this.activity = activity;
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_register_invitation_code, null);

        // Alert Dialog生成
        this.dialog = alertDialogBuilder.create();

        dialog.setView(view);

        dialog.setCancelable(false);

        invitationCodeEditText = view.findViewById(R.id.invitationCodeEditText);

        final View positive_button = view.findViewById(R.id.positive_button);
        positive_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestInvitationCode(invitationCodeEditText.getText().toString());
            }
        });

        final View negative_button = view.findViewById(R.id.negative_button);
        negative_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Skipping writes the same flag that the 200 and 409 results write.
                SharedPreferences preferences = InvitationCodeDialog.this.activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("show_register_invitation_code_dialog", false);
                editor.apply();
                dialog.dismiss();
            }
        });

        // A transparent window background lets the inflated layout draw its own frame. Any
        // exception here is ignored, and the dialog is returned with its default background.
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
        }

        return dialog;
    }
}
