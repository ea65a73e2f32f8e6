/*
 * Shows one member's profile and lets a signed-in viewer send a favorite, open mail, request or
 * start voice and video calls, and block or report the member. The profile comes from a serialized
 * User extra or, given only an "id" extra, is fetched by UserShowLoader before bindProfile finds
 * the views and fills them. refreshButtons then sets up the call and favorite buttons and runs
 * again on every resume. Each server action runs through its own LoaderManager callback under a
 * fixed loader id and ends in an outcome dialog. The call buttons follow a small state machine:
 * updateCallButton records a CallButtonState per call type, and onCallClick dispatches on that
 * recorded state.
 */
package com.evnera.ui.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.task.SendPushTask;
import com.evnera.ads.AdMediation;
import com.evnera.ads.CallDialogHelper;
import com.evnera.ads.UserSession;
import com.evnera.a.loader.BlockUserLoader;
import com.evnera.a.loader.CallPhonePermitLoader;
import com.evnera.a.loader.CallRequestLoader;
import com.evnera.a.loader.FootPrintLoader;
import com.evnera.a.loader.ImageDownloadLoader;
import com.evnera.a.loader.SendWinkLoader;
import com.evnera.a.loader.UserReportLoader;
import com.evnera.a.loader.UserShowLoader;
import com.evnera.data.model.User;
import com.evnera.data.type.CallPhoneType;
import com.evnera.data.type.ImageSize;
import com.evnera.db2.MessageDao;
import com.evnera.model.profile.Gender;
import com.evnera.ui.activity.mail.MailDetailActivity;
import com.evnera.ui.dialog.OkCancelDialogBuilder;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.HelpDialogUtil;
import com.evnera.ui.dialog.InputTextDialog;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.ImageLoader;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.date.DisplayUtils;

public class UserActivity extends AppCompatActivity {

    /**
     * Full-screen profile image view; bindProfile stretches it to the screen height and
     * loadProfileImage draws the large download into it.
     */
    private ImageView profileImageView;
    /**
     * Bitmap last drawn by loadProfileImage, either the downloaded large image or user.image as a
     * fallback; onDestroy recycles it only when it is not user.image.
     */
    private Bitmap profileBitmap;

    /**
     * These view fields stay null until bindProfile assigns them, so refreshButtons,
     * updateEnableStatus and updateCallButton must not run before it.
     */
    private TextView favoriteText;
    private Button callPhoneButton;
    private Button videoCallButton;
    private TextView callPhoneEnableText;
    private TextView videoCallEnableText;
    private ImageButton menuButton;
    private Button favoriteButton;

    /**
     * Member being shown; it is null only while the id path waits for UserShowLoader or after the
     * not-found dialog, and onResume skips refreshButtons in that case.
     */
    private User user;

    /**
     * PROGRESS while permissions load, CALL_PHONE when a call may start, REQUEST when the viewer
     * may ask for permission, REQUESTED after asking, INCOMPATIBLE when the member has that call
     * type off, ERROR when the permission check failed and a tap retries it.
     */
    private enum CallButtonState {
        TYPE_PROGRESS,
        TYPE_CALL_PHONE,
        TYPE_REQUEST,
        TYPE_REQUESTED,
        TYPE_INCOMPATIBLE,
        TYPE_ERROR,
    }

    /**
     * Local store queried for sent winks and call requests, and marked when the member is blocked.
     */
    private MessageDao messageDao;

    /**
     * Written only by updateCallButton and read by onCallClick; starting at PROGRESS means a tap
     * before the first update does nothing.
     */
    private CallButtonState voiceCallState = CallButtonState.TYPE_PROGRESS;
    private CallButtonState videoCallState = CallButtonState.TYPE_PROGRESS;

    private UserSession session;

    private View footerArea;
    private CallDialogHelper callHelper;

    /**
     * True when a signed-in viewer opens their own profile through the user extra;
     * onClickBoardHistory passes it inverted.
     */
    private boolean isSelf = false;

    /**
     * Same as the three-argument form, with the profile image attached.
     */
    public static Intent createIntent(Context context, User user) {
        return createIntent(context, user, true);
    }

    /**
     * Returns null for a null user, so callers must check before startActivity. The image travels
     * as its own Parcelable extra because onCreate overwrites user.image from that extra; without
     * it the image is null unless the viewer is the member.
     */
    public static Intent createIntent(Context context, User user, boolean withProfileImage) {
        Intent intent = new Intent(context, UserActivity.class);
        if (user == null) {
            return null;
        } else {
            intent.putExtra("user", user);
            if (withProfileImage) {
                intent.putExtra("profileImage", user.image);
            }
        }
        return intent;
    }

    /**
     * Used when only an id was passed. onResume has already run with a null user by the time this
     * finishes, so the callback calls refreshButtons itself right after bindProfile.
     */
    private void loadUserById(final long userId) {
        ProgressDialogs.showDownloadDialog(this, false);
        getLoaderManager().restartLoader(18, null, new LoaderManager.LoaderCallbacks<UserShowLoader.UserShowResult>() {
            @Override
            public Loader<UserShowLoader.UserShowResult> onCreateLoader(int id, Bundle args) {
                return new UserShowLoader(getApplicationContext(), userId, true);
            }

            @Override
            public void onLoadFinished(Loader<UserShowLoader.UserShowResult> loader, UserShowLoader.UserShowResult result) {
                // Destroying loader 18 drops its finished result so LoaderManager does not deliver
                // it again.
                getLoaderManager().destroyLoader(18);
                ProgressDialogs.dismissDownloadDialog();
                // Needs both the success flag and a non-null user; anything else shows the dialog
                // that closes the activity.
                if (result.success && result.user != null) {
                    user = result.user;
                    bindProfile();
                    refreshButtons();
                } else {
                    showUserNotFound();
                }
            }

            @Override
            public void onLoaderReset(Loader<UserShowLoader.UserShowResult> loader) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        messageDao = new MessageDao(this);
        session = new UserSession();
        callHelper = new CallDialogHelper();

        // A missing user extra falls back to an "id" long, where 0 counts as absent.
        user = (User) getIntent().getSerializableExtra("user");
        if (user == null) {
            long id = getIntent().getLongExtra("id", 0);
            if (id != 0) {
                loadUserById(id);
            } else {
                showUserNotFound();
            }
            // Returning here keeps bindProfile from running with a null user; loadUserById calls
            // it once the fetch succeeds.
            return;
        }
        // Without a token the check stops before getCurrentUser is read, leaving isSelf false.
        isSelf = session.hasToken() && user.id.equals(UserSession.getCurrentUser().id);
        // Replaces any image inside the serialized User with the separate extra, then, for the
        // viewer's own profile, falls back to the session user's image.
        user.image = getIntent().getParcelableExtra("profileImage");
        if (user.image == null && isSelf) {
            user.image = UserSession.getCurrentUser().image;
        }

        bindProfile();
    }

    /**
     * Rebuilds the button states on each return to the screen, so a purchase flag or wink recorded
     * while away takes effect.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (user != null) {
            refreshButtons();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the bitmap downloaded full size, but not user.image, which may be the session
        // user's own and is still drawn elsewhere.
        if (profileBitmap != null && profileBitmap != user.image) {
            profileBitmap.recycle();
            profileBitmap = null;
        }
    }

    /**
     * Blocks the member under loader id 10. The loader is built in the constructor, so its user id
     * is fixed when confirmBlock creates this object; forceLoad starts it as soon as LoaderManager
     * asks for it.
     */
    private class BlockLoader implements LoaderManager.LoaderCallbacks<BlockUserLoader.BlockResult> {

        private BlockUserLoader loader;

        public BlockLoader(Long userId) {
            loader = new BlockUserLoader(getApplicationContext(), userId);
        }

        @Override
        public Loader<BlockUserLoader.BlockResult> onCreateLoader(int id, Bundle args) {
            loader.forceLoad();
            return loader;
        }

        public void onBlockFinished(Loader<BlockUserLoader.BlockResult> loader, BlockUserLoader.BlockResult result) {
            getLoaderManager().destroyLoader(10);
            ErrorDialogBuilder builder;
            if (!result.success) {
                builder = new ErrorDialogBuilder(UserActivity.this,
                        getString(R.string.user_alert_title_failure),
                        getString(R.string.user_block_alert_failure),
                        null);
            } else {
                // On success the member's local messages are marked deleted before the
                // confirmation dialog appears.
                messageDao.markDeletedForUser(user.id);
                builder = new ErrorDialogBuilder(UserActivity.this,
                        getString(R.string.user_block_alert_success),
                        null);
            }
            builder.show();
        }

        @Override
        public void onLoadFinished(Loader<BlockUserLoader.BlockResult> loader, BlockUserLoader.BlockResult data) {
            onBlockFinished(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<BlockUserLoader.BlockResult> loader) {

        }
    }

    /**
     * Sends a report with the text typed into confirmReport, under loader id 9; only the outcome
     * dialog follows.
     */
    private class ReportLoader implements LoaderManager.LoaderCallbacks<UserReportLoader.ReportResult> {

        private UserReportLoader loader;

        public ReportLoader(Long userId, String detail) {
            this.loader = new UserReportLoader(getApplicationContext(), userId, detail);
        }

        @Override
        public Loader<UserReportLoader.ReportResult> onCreateLoader(int id, Bundle args) {
            loader.forceLoad();
            return loader;
        }

        public void onReportFinished(Loader<UserReportLoader.ReportResult> loader, UserReportLoader.ReportResult result) {
            getLoaderManager().destroyLoader(9);
            ErrorDialogBuilder builder;
            if (!result.success) {
                builder = new ErrorDialogBuilder(UserActivity.this,
                        getString(R.string.user_alert_title_failure),
                        getString(R.string.user_report_alert_failure),
                        null);
            } else {
                builder = new ErrorDialogBuilder(UserActivity.this,
                        null,
                        getString(R.string.user_report_alert_success),
                        null);
            }
            builder.show();
        }

        @Override
        public void onLoadFinished(Loader<UserReportLoader.ReportResult> loader, UserReportLoader.ReportResult data) {
            onReportFinished(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<UserReportLoader.ReportResult> loader) {

        }
    }

    /**
     * Sends a favorite (wink) under loader id 5; sendFavoriteMessage shows the progress dialog
     * that onWinkFinished dismisses.
     */
    private class FavoriteMessageLoader implements LoaderManager.LoaderCallbacks<SendWinkLoader.Result> {

        private SendWinkLoader loader;

        public FavoriteMessageLoader(Long userId) {
            loader = new SendWinkLoader(getApplicationContext(), userId);
        }

        @Override
        public Loader<SendWinkLoader.Result> onCreateLoader(int id, Bundle args) {
            loader.forceLoad();
            return loader;
        }

        public void onWinkFinished(Loader<SendWinkLoader.Result> loader, SendWinkLoader.Result result) {
            getLoaderManager().destroyLoader(5);
            ProgressDialogs.dismissMessageDialog();
            ErrorDialogBuilder builder;
            if (!result.success) {
                builder = new ErrorDialogBuilder(UserActivity.this,
                        getString(R.string.user_alert_title_failure),
                        getString(R.string.user_wink_alert_failure),
                        null);
                builder.show();
            } else {
                // Matches refreshButtons, which also disables the button when messageDao.hasWink
                // finds an earlier wink.
                favoriteButton.setEnabled(false);
                favoriteButton.setText(R.string.user_favorite_btn_title_end);

                builder = new ErrorDialogBuilder(UserActivity.this,
                        getString(R.string.user_send_message_succeeded),
                        getString(R.string.user_sent_message),
                        null);
                // Created rather than shown directly so a dismiss listener can be attached;
                // closing the dialog opens the mail screen for this member with true as the last
                // argument.
                AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // メール画面をすぐ開く
                        Intent mailIntent = MailDetailActivity.createIntent(UserActivity.this,
                                user, true);
                        startActivity(mailIntent);
                    }
                });
                dialog.show();
                // Shows the count plus one without changing user.totalLikeCount; for example, 4
                // stored likes display as 5, and a later bindProfile would show 4 again.
                favoriteText.setText(getString(R.string.user_favorite_text_title, (user.totalLikeCount.intValue() + 1)));
                // Pushes the wink text to the member, with an empty Long array as the task's
                // arguments.
                new SendPushTask(UserActivity.this, result.wink.text, user.id, null).execute(new Long[0]);
            }
        }

        @Override
        public void onLoadFinished(Loader<SendWinkLoader.Result> loader, SendWinkLoader.Result data) {
            onWinkFinished(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<SendWinkLoader.Result> loader) {

        }
    }

    private void sendFavoriteMessage(Long userId) {
        ProgressDialogs.showMessageDialog(this, getString(R.string.progress_dialog_updating_now));

        FavoriteMessageLoader loader = new FavoriteMessageLoader(userId);
        getLoaderManager().restartLoader(5, null, loader);
    }

    /**
     * Asks the member for call permission under loader id 42. The loader is built in
     * onCreateLoader, so it reads user.id at load time, and type decides which button moves to
     * REQUESTED.
     */
    private class RequestCallLoader implements LoaderManager.LoaderCallbacks<CallRequestLoader.RequestResult> {

        private CallPhoneType type;
        private CallRequestLoader loader;

        public RequestCallLoader(CallPhoneType type) {
            this.type = type;
        }

        @Override
        public Loader<CallRequestLoader.RequestResult> onCreateLoader(int id, Bundle args) {
            loader = new CallRequestLoader(getApplicationContext(), user.id, type);
            loader.forceLoad();
            return loader;
        }

        public void onRequestResult(Loader<CallRequestLoader.RequestResult> loader,
                                    CallRequestLoader.RequestResult result) {
            ProgressDialogs.dismissMessageDialog();

            ErrorDialogBuilder builder;
            if (!result.success) {
                builder = new ErrorDialogBuilder(UserActivity.this,
                        getString(R.string.dialog_call_phone_failed_title),
                        getString(R.string.dialog_call_phone_failed_message),
                        null);
                builder.show();
            } else {
                builder = new ErrorDialogBuilder(UserActivity.this,
                        null,
                        getString(R.string.dialog_call_phone_request_complete_message),
                        null);
                builder.show();

                // Only the requested type's button becomes REQUESTED, which disables it; the other
                // button keeps its state.
                if (type.isVoice()) {
                    updateVoiceCallButton(CallButtonState.TYPE_REQUESTED);
                } else {
                    updateVideoCallButton(CallButtonState.TYPE_REQUESTED);
                }
            }
        }

        @Override
        public void onLoadFinished(Loader<CallRequestLoader.RequestResult> loader, CallRequestLoader.RequestResult data) {
            onRequestResult(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<CallRequestLoader.RequestResult> loader) {

        }
    }

    private void requestCall(CallPhoneType type) {
        ProgressDialogs.showMessageDialog(this, getString(R.string.progress_dialog_updating_now));

        RequestCallLoader loader = new RequestCallLoader(type);
        getLoaderManager().restartLoader(42, null, loader);
    }

    /**
     * Records the visit under loader id 27 and ignores the result; bindProfile starts it only for
     * a signed-in viewer looking at someone else.
     */
    private class FootPrintLoaderCallback implements LoaderManager.LoaderCallbacks<FootPrintLoader.FootPrintResult> {

        FootPrintLoader loader;

        @Override
        public Loader<FootPrintLoader.FootPrintResult> onCreateLoader(int id, Bundle args) {
            loader = new FootPrintLoader(UserActivity.this, user.id);
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<FootPrintLoader.FootPrintResult> loader, FootPrintLoader.FootPrintResult data) {
            onFootPrintLoaded(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<FootPrintLoader.FootPrintResult> loader) {

        }

        public void onFootPrintLoaded(Loader<FootPrintLoader.FootPrintResult> loader, FootPrintLoader.FootPrintResult result) {
        }
    }

    /**
     * Finds and fills every profile view and assigns the view fields other methods use. It runs
     * once per activity, from onCreate or after loadUserById succeeds.
     */
    private void bindProfile() {
        profileImageView = findViewById(R.id.profileImageIv);
        TextView nameText = findViewById(R.id.nameTv);
        final TextView ageText = findViewById(R.id.ageTv);
        TextView areaText = findViewById(R.id.areaTv);
        TextView commentText = findViewById(R.id.commentTv);
        View commentBorder = findViewById(R.id.commentBorder);
        ProgressBar progressBar = findViewById(R.id.profileImageProgress);
        callPhoneEnableText = findViewById(R.id.callPhoneEnableTv);
        videoCallEnableText = findViewById(R.id.videoCallEnableTv);
        TextView userStyleText = findViewById(R.id.styleTv);
        TextView userBloodTypeText = findViewById(R.id.bloodTypeTv);
        TextView userDrinkingText = findViewById(R.id.drinkingTv);
        TextView userSmokingText = findViewById(R.id.smokingTv);
        menuButton = findViewById(R.id.menuBtn);
        footerArea = findViewById(R.id.footer_area);
        favoriteText = findViewById(R.id.favoriteText);
        favoriteButton = findViewById(R.id.favoriteBtn);
        callPhoneButton = findViewById(R.id.callPhoneBtn);
        videoCallButton = findViewById(R.id.videoCallBtn);
        View videoIcon = findViewById(R.id.videoIconIv);
        // When video calls are unavailable, the button, icon and status text are all hidden. Their
        // state is still tracked in videoCallState.
        if (!CustomApplication.isVideoCallAvailable()) {
            videoCallButton.setVisibility(View.GONE);
            videoIcon.setVisibility(View.GONE);
            videoCallEnableText.setVisibility(View.GONE);
        }
        nameText.setText(user.username);
        ageText.setText("(" + user.getAge() + "歳)");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) profileImageView.getLayoutParams();
        // Edits the existing LayoutParams in place so the image takes the full screen height.
        params.height = DisplayUtils.getScreenHeight(this);

        // Two loads start here: ImageLoader works on the view with the user and progress bar, and
        // loadProfileImage fetches the large size, which is drawn when it arrives.
        new ImageLoader(profileImageView, user, progressBar).loadImage();

        loadProfileImage();

        int textColorId;
        // Any gender other than MALE, including none, gets the female colour.
        if (user.getGenderType() == Gender.MALE) {
            textColorId = R.color.male_text_color;
        } else {
            textColorId = R.color.female_text_color;
        }
        int textColor = ContextCompat.getColor(getApplicationContext(), textColorId);
        nameText.setTextColor(textColor);
        ageText.setTextColor(textColor);

        // An unset optional attribute passes an empty string into the format, so its label still
        // shows with a blank value.
        userBloodTypeText.setText(getString(R.string.user_blood_type, (user.getBloodType() != null ? user.getBloodType().getName() : "")));
        userSmokingText.setText(getString(R.string.user_smoking, (user.getSmokingType() != null ? user.getSmokingType().getLabel(this) : "")));
        userDrinkingText.setText(getString(R.string.user_drinking, (user.getDrinkingType() != null ? user.getDrinkingType().getLabel(this) : "")));
        userStyleText.setText(getString(R.string.user_style, (user.getStyleType() != null ? user.getStyleType().getLabel(this) : "")));

        favoriteText.setText(getString(R.string.user_favorite_text_title, user.totalLikeCount));
        // The area line needs both parts and reads prefecture then area; for example, prefecture A
        // and area B give "A, B".
        if (user.area == null || user.prefecture == null) {
            areaText.setVisibility(View.GONE);
        } else {
            areaText.setText(user.prefecture.name + ", " + user.area.name);
        }

        // A null or empty self-introduction hides both the text and its divider.
        if (user.pr == null || user.pr.length() == 0) {
            commentText.setVisibility(View.GONE);
            commentBorder.setVisibility(View.GONE);
        } else {
            commentText.setText(user.pr);
        }
        // Guests get neither the visit record nor the help dialog; whether to show help is decided
        // from the two preference keys passed.
        if (session.hasToken()) {
            if (!user.id.equals(UserSession.getCurrentUser().id)) {
                getLoaderManager().restartLoader(27, null, new FootPrintLoaderCallback());
            }
            if (HelpDialogUtil.shouldShowHelp(this, "user_no_display_help_dialog", "user_display_help_dialog_time")) {
                HelpDialogUtil.showHelpDialog(this, R.string.user_help_dialog_title, R.string.user_help_dialog_body, "user_no_display_help_dialog", "user_display_help_dialog_time");
            }
        }

        LayoutInflater layoutInflater;
        View view;
        // Any network other than I_MOBILE uses the nend layout. Each call appends a view to
        // ad_container, so a second bindProfile would show two ads.
        if (AdMediation.chooseNetwork() == AdMediation.AdNetwork.I_MOBILE) {
            layoutInflater = getLayoutInflater();
            view = layoutInflater.inflate(R.layout.ad_rectangle_row_imobile_other, null);
        } else {
            layoutInflater = getLayoutInflater();
            view = layoutInflater.inflate(R.layout.ad_rectangle_row_nend_other, null);
        }
        ViewGroup adContainer = findViewById(R.id.ad_container);
        adContainer.addView(view);
    }

    /**
     * Derives the call and favorite controls from the session and the stored purchase flag. It
     * relies on bindProfile having assigned the view fields.
     */
    private void refreshButtons() {
        // Draws OK/NG from the flags already on user, which may be stale until onPermitLoaded
        // updates them and calls this again.
        updateEnableStatus();
        boolean isPurchased = getSharedPreferences("postme_pref", MODE_PRIVATE).getBoolean("is_purchased", false);
        boolean viewerIsFemale = session.hasToken() && UserSession.getCurrentUser().getGenderType() == Gender.FEMALE;
        // Guests, and signed-in viewers who are neither marked purchased nor female, skip the
        // server check: both buttons become CALL_PHONE, so a tap leads to registration or to
        // callHelper. A purchased or female viewer goes to loadCallPermissions instead.
        if (!session.hasToken() || (!isPurchased && !viewerIsFemale)) {
            updateVoiceCallButton(CallButtonState.TYPE_CALL_PHONE);
            updateVideoCallButton(CallButtonState.TYPE_CALL_PHONE);
        } else {
            // 通話可能かを確認する
            loadCallPermissions();
        }

        User currentUser = UserSession.getCurrentUser();
        // Reached after the call buttons are set; without a current user the menu and favorite
        // controls keep their layout defaults.
        if (currentUser == null) {
            return;
        }

        // check viewer type
        if (user.id.equals(currentUser.id)) {
            menuButton.setVisibility(View.INVISIBLE);
            footerArea.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
        } else if (currentUser.getGenderType() == Gender.FEMALE && user.getGenderType() == Gender.FEMALE) {
            // A female viewer on a female profile loses the footer and favorite button but keeps
            // the menu.
            footerArea.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
        } else {
            // In every other case the favorite button stays active unless a wink to this member is
            // already stored locally.
            if (messageDao.hasWink(user.id)) {
                favoriteButton.setEnabled(false);
                favoriteButton.setText(R.string.user_favorite_btn_title_end);
            }
        }
    }

    /**
     * Loads whether the member accepts voice and video calls under loader id 41 and turns the
     * answer into button states.
     */
    private class CallPhonePermitLoaderCallback
            implements LoaderManager.LoaderCallbacks<CallPhonePermitLoader.CallPhonePermitResult> {

        private CallPhonePermitLoader loader;

        @Override
        public Loader<CallPhonePermitLoader.CallPhonePermitResult> onCreateLoader(int id, Bundle args) {
            loader = new CallPhonePermitLoader(getApplicationContext(), user.id);
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<CallPhonePermitLoader.CallPhonePermitResult> loader, CallPhonePermitLoader.CallPhonePermitResult data) {
            onPermitLoaded(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<CallPhonePermitLoader.CallPhonePermitResult> loader) {

        }

        public void onPermitLoaded(Loader<CallPhonePermitLoader.CallPhonePermitResult> loader,
                                   CallPhonePermitLoader.CallPhonePermitResult result) {
            CallButtonState voiceState = CallButtonState.TYPE_CALL_PHONE;
            CallButtonState videoState = CallButtonState.TYPE_CALL_PHONE;

            // The four flags are copied onto user before success is checked, so updateEnableStatus
            // shows whatever the result carried, even on failure.
            user.callPhoneEnable = result.callPhoneEnabled;
            user.callPhonePermit = result.callPhonePermitted;
            user.videoCallEnable = result.videoCallEnabled;
            user.videoCallPermit = result.videoCallPermitted;


            // Per call type: not enabled gives INCOMPATIBLE; enabled but not permitted gives
            // REQUESTED if messageDao holds a request, otherwise REQUEST; enabled and permitted
            // stays CALL_PHONE. A failed load sets ERROR on both buttons so a tap retries.
            if (!result.success) {
                voiceState = CallButtonState.TYPE_ERROR;
                videoState = CallButtonState.TYPE_ERROR;
            } else {
                if (!result.callPhoneEnabled) {
                    voiceState = CallButtonState.TYPE_INCOMPATIBLE;
                } else if (!result.callPhonePermitted) {
                    voiceState = messageDao.hasCallRequest(user.id) ? CallButtonState.TYPE_REQUESTED : CallButtonState.TYPE_REQUEST;
                }
                if (!result.videoCallEnabled) {
                    videoState = CallButtonState.TYPE_INCOMPATIBLE;
                } else if (!result.videoCallPermitted) {
                    videoState = messageDao.hasVideoCallRequest(user.id) ? CallButtonState.TYPE_REQUESTED : CallButtonState.TYPE_REQUEST;
                }
            }

            updateEnableStatus();
            updateVoiceCallButton(voiceState);
            updateVideoCallButton(videoState);
        }
    }

    /**
     * Puts both buttons in PROGRESS first so they are disabled and taps are ignored until
     * onPermitLoaded sets real states; restartLoader replaces any earlier load under id 41.
     */
    private void loadCallPermissions() {
        updateVoiceCallButton(CallButtonState.TYPE_PROGRESS);
        updateVideoCallButton(CallButtonState.TYPE_PROGRESS);
        getLoaderManager().restartLoader(41, null, new CallPhonePermitLoaderCallback());
    }


    /**
     * Shows OK only when a call type is both enabled and permitted; for example, enabled but not
     * permitted shows NG.
     */
    private void updateEnableStatus() {
        if (user.callPhoneEnable && user.callPhonePermit) {
            callPhoneEnableText.setText(R.string.common_ok);
        } else {
            callPhoneEnableText.setText(R.string.common_ng);
        }
        if (user.videoCallEnable && user.videoCallPermit) {
            videoCallEnableText.setText(R.string.common_ok);
        } else {
            videoCallEnableText.setText(R.string.common_ng);
        }
    }

    /**
     * Used both for a missing id and for a failed fetch; dismissing the network error dialog
     * closes the activity.
     */
    private void showUserNotFound() {
        ErrorDialogBuilder dialog = ErrorDialogBuilder.createNetworkErrorDialog(this, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    private void navigateToRegister() {
        RegisterActivity.start(this);
    }

    /**
     * Opens mail with false as the last argument, whereas the post-wink dialog passes true.
     */
    private void openMail() {
        Intent intent = MailDetailActivity.createIntent(this, user, false);
        startActivity(intent);
    }

    /**
     * Thin wrappers that fix the call type for updateCallButton.
     */
    private void updateVoiceCallButton(CallButtonState type) {
        updateCallButton(CallPhoneType.CALL_PHONE_TYPE_VOICE, type);
    }

    private void updateVideoCallButton(CallButtonState type) {
        updateCallButton(CallPhoneType.CALL_PHONE_TYPE_VIDEO, type);
    }

    /**
     * Stores the state before drawing, because onCallClick dispatches on voiceCallState and
     * videoCallState rather than on the button itself. Any button change must go through
     * here, or a tap would act on a stale state. TYPE_CALL_PHONE, TYPE_REQUEST and TYPE_ERROR
     * leave the button enabled; the other states disable it.
     */
    private void updateCallButton(CallPhoneType type, CallButtonState callButtonState) {
        boolean clickable = false;
        String label = "";
        boolean isVoiceCall = type.isVoice();
        if (isVoiceCall) {
            voiceCallState = callButtonState;
        } else {
            videoCallState = callButtonState;
        }
        Button btn = (isVoiceCall ? callPhoneButton : videoCallButton);
        // All six states have a case, so the switch always sets label and clickable.
        switch (callButtonState) {
            case TYPE_CALL_PHONE:
                label = getString(isVoiceCall ? R.string.user_call_phone_btn_title : R.string.user_video_call_btn_title);
                clickable = true;
                break;
            case TYPE_REQUEST:
                label = getString(isVoiceCall ? R.string.user_call_phone_btn_title_for_request : R.string.user_video_call_btn_title_for_request);
                clickable = true;
                break;
            case TYPE_REQUESTED:
                label = getString(isVoiceCall ? R.string.user_call_phone_btn_title_for_requested : R.string.user_video_call_btn_title_for_requested);
                clickable = false;
                break;
            case TYPE_INCOMPATIBLE:
                label = getString(isVoiceCall ? R.string.user_call_phone_btn_title_for_incompatible : R.string.user_video_call_btn_title_for_incompatible);
                clickable = false;
                break;
            case TYPE_ERROR:
                label = getString(isVoiceCall ? R.string.user_call_phone_btn_title_for_connect_error : R.string.user_video_call_btn_title_for_connect_error);
                clickable = true;
                break;
            case TYPE_PROGRESS:
                label = getString(isVoiceCall ? R.string.user_call_phone_btn_title_for_connecting : R.string.user_video_call_btn_title_for_connecting);
                clickable = false;
                break;
        }
        btn.setEnabled(clickable);
        btn.setText(label);
    }

    /**
     * Entry point for both call buttons; guests go to registration before any state is read. Taps
     * in REQUESTED, INCOMPATIBLE or PROGRESS do nothing, and updateCallButton also disables the
     * button in those states.
     */
    public void onCallClick(final CallPhoneType type) {

        if (!session.hasToken()) {
            navigateToRegister();
            return;
        }

        final boolean isVoiceCall = type.isVoice();
        CallButtonState buttonState = isVoiceCall ? voiceCallState : videoCallState;

        switch (buttonState) {
            case TYPE_CALL_PHONE:
                // callHelper continues with the member and call type; it also receives this
                // activity's permission results through onRequestPermissionsResult.
                callHelper.checkPurchaseAndStartCall(this, user, type);
                return;
            case TYPE_REQUESTED:
                return;
            case TYPE_REQUEST:
                // Asks for confirmation first; only the OK listener sends the request, and
                // cancelling leaves the state at REQUEST.
                OkCancelDialogBuilder dialog = new OkCancelDialogBuilder(UserActivity.this,
                        getString(isVoiceCall ? R.string.dialog_call_phone_request_title
                                : R.string.dialog_video_call_request_title),
                        getString(isVoiceCall ? R.string.dialog_call_phone_request_message
                                : R.string.dialog_video_call_request_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestCall(type);
                            }
                        }, null);
                dialog.show();
                return;
            case TYPE_INCOMPATIBLE:
                return;
            case TYPE_PROGRESS:
                return;
            case TYPE_ERROR:
                // Retries the failed permission check, which passes back through PROGRESS.
                loadCallPermissions();
                return;
        }
    }

    /**
     * Downloads the large image under loader id 7; a null or non-positive image id skips it,
     * leaving what ImageLoader showed.
     */
    public void loadProfileImage() {
        if (user.imageId == null || user.imageId <= 0) {
            return;
        }

        getLoaderManager().restartLoader(7, null, new LoaderManager.LoaderCallbacks<ImageDownloadLoader.ImageDownloadResult>() {
            @Override
            public Loader<ImageDownloadLoader.ImageDownloadResult> onCreateLoader(int id, Bundle args) {
                return new ImageDownloadLoader(getApplicationContext(), user.imageId, ImageSize.LARGE);
            }

            @Override
            public void onLoadFinished(Loader<ImageDownloadLoader.ImageDownloadResult> loader, ImageDownloadLoader.ImageDownloadResult data) {
                onImageLoaded(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<ImageDownloadLoader.ImageDownloadResult> loader) {
            }

            public void onImageLoaded(Loader<ImageDownloadLoader.ImageDownloadResult> loader, ImageDownloadLoader.ImageDownloadResult result) {
                getLoaderManager().destroyLoader(7);
                // A result that arrives after onDestroy is dropped, so nothing is drawn into or
                // kept by a destroyed activity.
                if (isDestroyed()) {
                    return;
                }

                // Falls back to user.image when the download fails; if neither yields a bitmap,
                // profileBitmap keeps its earlier value.
                if (result.success) {
                    profileBitmap = result.image;
                } else if (user.image != null) {
                    profileBitmap = user.image;
                }
                if (profileBitmap != null) {
                    profileImageView.setImageBitmap(profileBitmap);
                }
            }
        });
    }

    /**
     * The public click handlers below take a View, the form that android:onClick handlers use.
     */
    public void onClickBackBtn(View view) {
        finish();
    }

    public void onClickMailBtn(View view) {
        if (!session.hasToken()) {
            navigateToRegister();
            return;
        }
        openMail();
    }

    /**
     * Passes !isSelf, which is also true for guests and for the id path, where isSelf is never
     * set.
     */
    public void onClickBoardHistory(View view) {
        Intent intent = BoardMessageHistoryActivity.createIntent(this, user, !isSelf);
        startActivity(intent);
    }

    public void onClickCallPhoneBtn(View v) {
        onCallClick(CallPhoneType.CALL_PHONE_TYPE_VOICE);
    }

    public void onClickVideoCallBtn(View v) {
        onCallClick(CallPhoneType.CALL_PHONE_TYPE_VIDEO);
    }

    public void onClickFavoriteBtn(View view) {
        if (!session.hasToken()) {
            navigateToRegister();
            return;
        }
        sendFavoriteMessage(user.id);
    }


    /**
     * The menu opens for anyone; the token check runs only when an item is picked, sending guests
     * to registration.
     */
    public void onClickMenuBtn(View view) {

        final String[] items = {
                getString(R.string.user_menu_alert_block),
                getString(R.string.user_menu_alert_report)
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.user_menu_alert_title))
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!session.hasToken()) {
                            navigateToRegister();
                            return;
                        }
                        // Matches the picked label against freshly loaded strings rather than
                        // relying on the index.
                        String label = items[which];
                        if (label.equals(getString(R.string.user_menu_alert_block))) {
                            confirmBlock();
                        } else if (label.equals(getString(R.string.user_menu_alert_report))) {
                            confirmReport();
                        }

                    }
                })
                .create();

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Collects the report text; the submit listener starts ReportLoader under id 9 with that text.
     */
    private void confirmReport() {
        new InputTextDialog(this,
                getString(R.string.user_report_title),
                getString(R.string.user_report_confirm),
                getString(R.string.user_report_hint),
                getString(R.string.user_report_ok_button_name),
                "",
                1000,
                0,
                new InputTextDialog.OnTextSubmitListener() {
                    @Override
                    public void onTextSubmitted(String content) {
                        ReportLoader loader = new ReportLoader(user.id, content);
                        getLoaderManager().restartLoader(9, null, loader);
                    }
                }

        ).show();
    }

    /**
     * Confirms using the member's username; only OK starts BlockLoader under id 10.
     */
    private void confirmBlock() {
        new OkCancelDialogBuilder(this,
                getString(R.string.user_confirm_title),
                getString(R.string.user_block_confirm, user.username),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        BlockLoader loader = new BlockLoader(user.id);
                        getLoaderManager().restartLoader(10, null, loader);
                    }
                }, null).show();
    }

    /**
     * Forwards runtime permission results to callHelper, the object onCallClick uses to start
     * calls.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        callHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
