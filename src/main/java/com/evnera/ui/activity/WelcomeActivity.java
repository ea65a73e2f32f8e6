/*
 * Startup screen that runs a chain of network steps behind a progress dialog that cannot be
 * cancelled. The chain checks server status, uploads any pending call log saved in preferences,
 * and loads the prefecture list. If a session token exists, it then loads the current user and
 * profile image, and finally opens TopTabActivity and finishes. Each step starts the next from its
 * loader or task callback, so the order is fixed. A failed step shows a retry dialog that starts
 * again at checkServerStatus, and cancelling that dialog closes the screen. Incoming-call polling
 * is off while this screen is in the foreground.
 */
package com.evnera.ui.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evnera.R;
import com.evnera.a.loader.ImageDownloadLoader;
import com.evnera.a.loader.PrefectureLoader;
import com.evnera.a.loader.ServerInfoLoader;
import com.evnera.a.loader.UserShowLoader;
import com.evnera.a.task.CallLogTask;
import com.evnera.ads.CallPoller;
import com.evnera.ads.UserSession;
import com.evnera.data.model.User;
import com.evnera.data.type.ImageSize;
import com.evnera.model.server.ServerStatus;
import com.evnera.ui.dialog.SimpleMessageDialog;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.PrefectureStore;
import com.evnera.util.date.AppVersion;

/**
 * Welcomeページ（起動ページ）
 */
public class WelcomeActivity extends AppCompatActivity {
    /**
     * Created and shown in onCreate and kept up for the whole chain. Each path that leaves this
     * screen or shows the error dialog dismisses it first.
     */
    private ProgressDialog pd;

    /**
     * On success the two temp keys are removed, so the same call is not uploaded again on the next
     * launch, and the chain moves on to loadPrefectures. On failure the keys stay, so a retry
     * uploads the call again.
     */
    private void uploadTempCallHistory(long id, int time) {
        CallLogTask task = new CallLogTask(this, id, time, true, new CallLogTask.CallLogListener() {
            @Override
            public void onResult(CallLogTask.CallLogResult result) {
                if (result.success) {
                    SharedPreferences sharedPref = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove("temp_call_phone_history_seconds");
                    editor.remove("temp_call_phone_history_id");
                    editor.apply();
                    loadPrefectures();
                } else {
                    showNetworkError();
                }
            }
        });
        task.execute(new Long[0]);
    }

    private void checkServerStatus() {
        // restartLoader throws away any existing loader with this id, so a retry from the error
        // dialog runs a fresh request instead of getting the old result again. Each step uses its
        // own id (23, 6, 18, 7).
        getLoaderManager().restartLoader(23, null, new LoaderManager.LoaderCallbacks<ServerInfoLoader.ServerInformation>() {
            @Override
            public Loader<ServerInfoLoader.ServerInformation> onCreateLoader(int id, Bundle args) {
                String version = AppVersion.getVersionName(WelcomeActivity.this);
                return new ServerInfoLoader(WelcomeActivity.this, version);
            }

            @Override
            public void onLoadFinished(Loader<ServerInfoLoader.ServerInformation> loader, ServerInfoLoader.ServerInformation result) {
                if (!result.success) {
                    showNetworkError();
                    return;
                }
                if (result.status == ServerStatus.MAINTENANCE) {
                    pd.dismiss();
                    Intent intent = MaintenanceActivity.createIntent(WelcomeActivity.this);
                    // Passes isFinish=true to the maintenance screen; this activity finishes
                    // itself right after.
                    intent.putExtra("isFinish", true);
                    startActivity(intent);
                    finish();
                    return;
                } else if (result.status == ServerStatus.OUTDATED_CLIENT) {
                    pd.dismiss();
                    Intent intent = new Intent(getApplicationContext(), NewVersionActivity.class);
                    intent.putExtra("url", result.url);
                    // The message extra is added only when it is non-empty, so a null or ""
                    // message leaves NewVersionActivity without that extra.
                    if (result.message != null && result.message.length() != 0) {
                        intent.putExtra("message", result.message);
                    }
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    SharedPreferences sharedPref = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                    long id = sharedPref.getLong("temp_call_phone_history_id", -1);
                    int time = sharedPref.getInt("temp_call_phone_history_seconds", -1);
                    // Both stored values must be positive, and -1 means absent. For example, id 42
                    // with seconds -1 skips the upload and goes straight to loadPrefectures,
                    // without clearing the id key.
                    if (id > 0 && time > 0) {
                        uploadTempCallHistory(id, time);
                    } else {
                        loadPrefectures();
                    }

                    //電話インタビューのON/OFFを保存
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // These flags and messages are stored right after the next loader or task has
                    // been started; that step's callback runs later, so the values are in place
                    // before the chain goes on.
                    editor.putBoolean("available_video_call", result.availableVideoCall);
                    editor.apply();
                    CustomApplication.setVideoCallAvailable(result.availableVideoCall);

                    //招待コードのメッセージをセット
                    CustomApplication.setInvitationBannerMessage(result.invitationBannerMessage);
                    CustomApplication.setInviteeRewardMessage(result.inviteeRewardMessage);
                }

            }

            @Override
            public void onLoaderReset(Loader<ServerInfoLoader.ServerInformation> loader) {

            }
        });
    }

    private void loadPrefectures() {
        getLoaderManager().restartLoader(6, null, new LoaderManager.LoaderCallbacks<PrefectureLoader.Result>() {
            @Override
            public Loader<PrefectureLoader.Result> onCreateLoader(int id, Bundle args) {
                return new PrefectureLoader(WelcomeActivity.this, 1L);
            }

            @Override
            public void onLoadFinished(Loader<PrefectureLoader.Result> loader, PrefectureLoader.Result result) {
                if (!result.success) {
                    showNetworkError();
                    return;
                }

                // Fills the shared prefecture list. TopTabHeaderActivity.restoreSelectedFilter
                // later searches this list to rebuild the saved filter.
                PrefectureStore.setPrefectures(result.prefectures);
                final UserSession session = new UserSession();
                // Without a session token there is no user to load, so the chain goes straight to
                // the tab screen.
                if (session.hasToken()) {
                    loadCurrentUser();
                } else {
                    pd.dismiss();
                    Intent intent = new Intent(getApplicationContext(), TopTabActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onLoaderReset(Loader<PrefectureLoader.Result> loader) {
            }
        });
    }

    private void loadCurrentUser() {
        getLoaderManager().restartLoader(18, null, new LoaderManager.LoaderCallbacks<UserShowLoader.UserShowResult>() {
            @Override
            public Loader<UserShowLoader.UserShowResult> onCreateLoader(int id, Bundle args) {
                return new UserShowLoader(WelcomeActivity.this, null);
            }

            @Override
            public void onLoadFinished(Loader<UserShowLoader.UserShowResult> loader, UserShowLoader.UserShowResult result) {
                if (!result.success) {
                    showNetworkError();
                    return;
                }
                PrefectureStore.bindPrefecture(result.user);
                UserSession.setCurrentUser(result.user);

                // The profile image is fetched only when the user has one; otherwise the chain
                // ends here.
                if (result.user.imageId != null) {
                    loadHeaderImage();
                } else {
                    goToTopTab();
                }
            }

            @Override
            public void onLoaderReset(Loader<UserShowLoader.UserShowResult> loader) {

            }
        });
    }

    private void loadHeaderImage() {
        getLoaderManager().restartLoader(7, null, new LoaderManager.LoaderCallbacks<ImageDownloadLoader.ImageDownloadResult>() {
            @Override
            public Loader<ImageDownloadLoader.ImageDownloadResult> onCreateLoader(int id, Bundle args) {
                // Reads the user that loadCurrentUser stored, so this step must only follow that
                // one.
                User user = UserSession.getCurrentUser();
                return new ImageDownloadLoader(WelcomeActivity.this, user.imageId, ImageSize.LARGE);
            }

            @Override
            public void onLoadFinished(Loader<ImageDownloadLoader.ImageDownloadResult> loader, ImageDownloadLoader.ImageDownloadResult result) {
                // A failed image download is not treated as an error: the tab screen opens without
                // a profile image.
                if (result.success) {
                    UserSession.setProfileImage(result.image);
                }
                goToTopTab();
            }

            @Override
            public void onLoaderReset(Loader<ImageDownloadLoader.ImageDownloadResult> loader) {

            }
        });
    }

    private void goToTopTab() {
        Intent intent = new Intent(this, TopTabActivity.class);
        startActivity(intent);
        pd.dismiss();
        finish();
    }

    /**
     * Retry always starts again at the server status check, whatever step failed. For example, a
     * failed user load repeats the status check, any pending call log upload and the prefecture
     * load. Cancelling the dialog with back finishes the activity.
     */
    private void showNetworkError() {
        pd.dismiss();
        AlertDialog.Builder builder = new SimpleMessageDialog(
                this,
                getString(R.string.dialog_common_title_err),
                getString(R.string.dialog_common_message_network_err),
                getString(R.string.button_common_retry),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pd.show();
                        checkServerStatus();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.progress_dialog_download_now));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside the dialog and the back key cannot dismiss it, so the user cannot
        // interact while the chain runs.
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        pd.show();

        checkServerStatus();
    }

    /**
     * Polling is turned back on whenever this screen leaves the foreground, including when it
     * hands over to the next screen.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //着信ポーリングON
        CallPoller.getInstance().setEnabled(true);
    }

    /**
     * Polling stays off while the startup screen is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //着信ポーリングOFF
        CallPoller.getInstance().setEnabled(false);
    }
}
