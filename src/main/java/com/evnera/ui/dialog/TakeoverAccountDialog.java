/*
 * Collects a nickname and a key in a custom dialog and logs in with them through a
 * TokenLoginLoader. createDialog must run first: it stores the activity, user id and callback that
 * validateInput and submitTakeover read, and wires the submit button so input is checked before it
 * is sent. A successful login goes to the callback together with the key. A failure shows an error
 * dialog and leaves the takeover dialog open for another try.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.evnera.R;
import com.evnera.a.loader.TokenLoginLoader;
import com.evnera.a.loader.TokenLoginLoader.TokenLoginResult;
import com.evnera.util.app.ProgressDialogs;

import java.util.regex.Pattern;

public class TakeoverAccountDialog {
    private android.support.v7.app.AlertDialog dialog;
    private TakeoverCallback callback;
    private Activity activity;
    private EditText nicknameInput;
    private EditText keyInput;
    private String userId;

    public interface TakeoverCallback {
        void onResult(TokenLoginResult result, String key);
    }

    /**
     * Checks, in order, that the nickname is present, that the key is present, and that the key is
     * exactly nine digits. It shows one error dialog for the first failure and returns false. For
     * example, the key 12345678 fails the format check, while 123456789 passes.
     */
    private boolean validateInput(String nickname, String key) {
        ErrorDialogBuilder builder;
        if (TextUtils.isEmpty(nickname)) {
            String title = activity.getString(R.string.register_takeover_account_alert_title_err);
            String message = dialog.getContext().getString(R.string.register_takeover_account_alert_message_err_nickname_empty);
            builder = new ErrorDialogBuilder(activity, title, message, null);

        } else if (TextUtils.isEmpty(key)) {
            String title = activity.getString(R.string.register_takeover_account_alert_title_err);
            String message = activity.getString(R.string.register_takeover_account_alert_message_err_key_empty);
            builder = new ErrorDialogBuilder(activity, title, message, null);

        } else if (!Pattern.compile("^[0-9]{9}$").matcher(key).find()) {
            String title = activity.getString(R.string.register_takeover_account_alert_title_err);
            String message = activity.getString(R.string.register_takeover_account_alert_message_err_key_format);
            builder = new ErrorDialogBuilder(activity, title, message, null);

        } else {
            return true;
        }

        builder.show();
        return false;
    }

    private void submitTakeover(final String nickname, final String key) {
        // The progress dialog stays up until handleResult dismisses it.
        ProgressDialogs.showMessageDialog(activity, null, false);

        // restartLoader under id 46 replaces any earlier takeover request, so a repeated tap
        // starts a new login with the current input.
        activity.getLoaderManager().restartLoader(46, null, new android.app.LoaderManager.LoaderCallbacks<TokenLoginResult>() {
            @Override
            public android.content.Loader<TokenLoginResult> onCreateLoader(int id, Bundle args) {
                TokenLoginLoader loader = new TokenLoginLoader(activity, userId, nickname, key);
                // forceLoad starts the request at once instead of waiting for the loader to be
                // started.
                loader.forceLoad();
                return loader;

            }

            @Override
            public void onLoadFinished(android.content.Loader<TokenLoginResult> loader, TokenLoginResult result) {
                handleResult(loader, result);
            }

            @Override
            public void onLoaderReset(android.content.Loader<TokenLoginResult> loader) {
            }

            public void handleResult(android.content.Loader<TokenLoginResult> loader, TokenLoginResult result) {
                ProgressDialogs.dismissMessageDialog();

                if (!result.success) {
                    // A 404 result code gets the not-found message. Any other failure gets the
                    // generic network error dialog.
                    if (result.resultCode == 404) {
                        String title = activity.getString(R.string.register_takeover_acoount_alert_title_not_found);
                        String message = activity.getString(R.string.register_takeover_acoount_alert_message_not_found);
                        new ErrorDialogBuilder(activity, title, message, null).show();
                    } else {
                        ErrorDialogBuilder.createNetworkErrorDialog(activity, null).show();
                    }

                } else {
                    callback.onResult(result, key);
                }
            }
        });
    }

    /**
     * Stores the arguments that the submit path reads later, inflates the takeover layout, and
     * attaches it to the created dialog. The caller shows the returned dialog.
     */
    public android.support.v7.app.AlertDialog createDialog(Activity activity, String userId, TakeoverCallback callback) {
        this.callback = callback;
        this.userId = userId;
        this.activity = activity;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_register_takeover, null);

        nicknameInput = dialogView.findViewById(R.id.register_takeover_nickname);
        keyInput = dialogView.findViewById(R.id.register_takeover_key);

        // The view is set on the created dialog, not on the builder. Its own close and submit
        // buttons take the place of the standard dialog buttons.
        dialog = builder.create();
        dialog.setView(dialogView);

        View closeButton = dialogView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View positiveButton = dialogView.findViewById(R.id.register_takeover_positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read again at submit time, so the latest input is both checked and
                // sent.
                if (validateInput(nicknameInput.getText().toString(), keyInput.getText().toString())) {
                    submitTakeover(nicknameInput.getText().toString(), keyInput.getText().toString());
                }
            }
        });

        // 背景を透明にする
        try {
            // Any failure here is ignored, and the default background stays.
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
        }

        return dialog;
    }
}
