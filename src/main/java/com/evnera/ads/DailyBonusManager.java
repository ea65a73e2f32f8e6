/*
 * Drives the daily login bonus on the top tab screen: a banner, a server check, a bonus dialog and
 * an optional rewarded video before the claim. checkAndLoadBonus does nothing when the claim date
 * stored in preferences is today. Otherwise loadDailyBonus asks the server whether a claim is
 * allowed, stores the day count and bonus table, and then either opens the bonus dialog or claims
 * straight away through requestLoginBonus. A claim saves the date and updates the cached user's
 * star total. It then shows the result, or with ad set loads and plays the reward video, whose
 * listener reopens the dialog on close. One progressDialog field is shared by all these steps.
 */
package com.evnera.ads;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.loader.CanCallLoginBonusLoader;
import com.evnera.a.loader.CanCallLoginBonusLoader.CanCallLoginBonusResult;
import com.evnera.a.loader.LoginBonusLoader;
import com.evnera.a.loader.LoginBonusLoader.LoginBonusResult;
import com.evnera.data.model.User;
import com.evnera.model.profile.Gender;
import com.evnera.receiver.HeaderVisibilityReceiver;
import com.evnera.ui.activity.TopTabActivity;
import com.evnera.ui.dialog.ConfirmDialogBuilder;
import com.evnera.ui.dialog.DailyBonusDialog;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.SimpleMessageDialog;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.date.DateUtil;

import java.util.Date;

import net.nend.android.NendAdRewardItem;
import net.nend.android.NendAdRewardedListener;
import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdUserFeature;
import net.nend.android.NendAdVideo;

public class DailyBonusManager {

    private TopTabActivity activity;
    private ProgressDialog progressDialog;
    /**
     * Star amounts per login day, indexed by day minus one; null until a loader result arrives.
     */
    private int[] bonusTable;
    /**
     * One-based login day count from the server, used to pick today's entry from bonusTable.
     */
    private int loginCount;
    private View bannerView;
    private View dailyBonusBanner;
    private RewardVideoAd rewardAd;
    private DailyBonusDialog bonusDialog;
    /**
     * Stars granted by the latest successful claim, shown by showBonusDialog once hasReceived is
     * set.
     */
    private int pendingBonus;
    /**
     * Set when the video completes, or fails to load while playback was requested; while true,
     * loadDailyBonus claims directly instead of opening the bonus dialog.
     */
    private boolean adRewarded;
    /**
     * Server flag isStartLoginBonus; when true, showBonusDialog shows only the result message and
     * requestLoginBonus keeps the table already loaded.
     */
    private boolean hasReceived;
    private TextView starNumText;

    /**
     * Preloads the reward video without autoplay so it may be ready by the time the ad path is
     * chosen, and inflates the banner once so getBannerView always returns the same view.
     */
    public DailyBonusManager(TopTabActivity activity) {
        this.activity = activity;
        rewardAd = new RewardVideoAd();
        rewardAd.load(false);
        initBanner();
    }

    /**
     * Claims without a retry prompt on failure; used when a claim can go ahead without the bonus
     * dialog.
     */
    private void refresh(boolean showError, boolean ad) {
        requestLoginBonus(showError, ad);
    }

    private void showLoginBonusDialog(int numStarGiven) {
        String msg = activity.getString(R.string.top_receive_login_bonus, numStarGiven);
        new SimpleMessageDialog(activity, "", msg, activity.getString(R.string.top_receive_login_bonus_button), null).show();
    }

    /**
     * With hasReceived set, only the message with pendingBonus appears. Otherwise a new dialog
     * replaces the field. The dismiss listener is attached only when isFromAd is false; it clears
     * the field and shows the banner again if today's claim is still unrecorded, so the user can
     * tap to reopen it.
     */
    private void showBonusDialog(boolean cancelable,boolean isFromAd) {
        if (hasReceived) {
            showLoginBonusDialog(pendingBonus);
        } else {
            bonusDialog = new DailyBonusDialog(activity, this);
            bonusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            bonusDialog.setCancelable(cancelable);
            bonusDialog.show();
            bonusDialog.updateViews();
            if(!isFromAd) {
                bonusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        bonusDialog = null;
                        if(!isBonusReceivedToday()) {
                            updateBannerView(true);
                        }

                    }
                });
            }
        }
    }

    private synchronized void loadDailyBonus(final boolean isManual) {
        showProgressDialog();
        // Loader 45 is destroyed in handleResult, so the next initLoader call creates a new loader
        // and a fresh request instead of reusing the finished one.
        activity.getLoaderManager().initLoader(45, null,
                new LoaderManager.LoaderCallbacks<CanCallLoginBonusResult>() {
                    private CanCallLoginBonusLoader loader;

                    @Override
                    public void onLoaderReset(Loader<CanCallLoginBonusResult> loader) {

                    }

                    @Override
                    public void onLoadFinished(Loader<CanCallLoginBonusResult> loader,
                                               CanCallLoginBonusResult result) {
                        handleResult(loader, result);
                    }

                    public void handleResult(Loader<CanCallLoginBonusResult> loader,
                                             CanCallLoginBonusResult result) {
                        activity.getLoaderManager().destroyLoader(45);
                        progressDialog.dismiss();
                        if (result.success) {
                            // When a claim is allowed, the count and table are stored, the banner
                            // is hidden and the star text is set from the new table.
                            if (result.canCallLoginBonus) {
                                loginCount = result.loginBonusCount;
                                bonusTable = result.loginBonusNums;
                                hasReceived= result.isStartLoginBonus;
                                updateBannerView(false);
                                updateStarText();

                                // The dialog opens only for users who have not received, are not
                                // premium and were not just rewarded by the video; every other
                                // user claims directly.
                                if(!hasReceived && !isPremium() && !adRewarded) {
                                    showBonusDialog(false,false);
                                }
                                else{
                                    DailyBonusManager.this.refresh(false,false);
                                }
                            } else {
                                // No claim allowed but stars reported as added: the message is
                                // shown and the date saved, so checkAndLoadBonus skips the request
                                // for the rest of the day. With no stars, only a manual tap
                                // reports an error.
                                if (result.addedStarNum > 0) {
                                    showLoginBonusDialog(result.addedStarNum);
                                    saveLastReceiveDate();
                                } else if (isManual) {
                                    ErrorDialogBuilder.createNetworkErrorDialog(activity, null).show();
                                }
                            }
                        } else {
                            if(isManual) {
                                ErrorDialogBuilder.createNetworkErrorDialog(activity, null).show();
                            }
                        }
                    }

                    @Override
                    public Loader<CanCallLoginBonusResult> onCreateLoader(int i, Bundle bundle) {
                        // forceLoad starts the request as soon as the loader is created.
                        loader = new CanCallLoginBonusLoader(activity.getApplicationContext());
                        loader.forceLoad();
                        return loader;
                    }
                });
    }

    /**
     * Claims through loader 11. isManual only decides whether a failure offers a retry dialog; ad
     * decides whether the result follows a reward video or is shown at once.
     */
    private void requestLoginBonus(final boolean isManual, final boolean ad) {
        showProgressDialog();
        activity.getLoaderManager().initLoader(11, null,
                new LoaderManager.LoaderCallbacks<LoginBonusResult>() {
                    private LoginBonusLoader loader;

                    @Override
                    public void onLoaderReset(Loader<LoginBonusResult> loader) {

                    }

                    @Override
                    public void onLoadFinished(Loader<LoginBonusResult> loader,
                                               LoginBonusResult result) {
                        handleResult(loader, result);
                    }

                    public void handleResult(Loader<LoginBonusResult> loader,
                                             LoginBonusResult result) {
                        activity.getLoaderManager().destroyLoader(11);
                        if (result.success) {
                            // Replaces the table from loadDailyBonus only when hasReceived is
                            // false.
                            if (!hasReceived) {
                                loginCount = result.loginBonusCount;
                                bonusTable = result.loginBonusNums;
                                updateStarText();
                            }

                            // The date is saved before the star check, so even a claim yielding
                            // zero stars stops further checks today.
                            saveLastReceiveDate();
                            if (result.bonusStarNum <= 0) {
                                progressDialog.dismiss();
                                return;
                            }
                            pendingBonus = result.bonusStarNum;

                            // The cached user gets the server's new total and all tabs are
                            // refreshed; this is skipped when no user is cached.
                            User user = UserSession.getCurrentUser();
                            if (user != null) {
                                user.starNum = result.updatedStarNum;
                                UserSession.setCurrentUser(user);
                                activity.refreshAllTabs();
                            }

                            // On the ad path the progress dialog stays up until the video
                            // listener's onStarted or onFailedToLoad dismisses it; load(true)
                            // plays the video from onLoaded.
                            if (ad){
                                rewardAd.load(true);
                            } else{
                                progressDialog.dismiss();
                                // isFromAd is true here, so no dismiss listener is attached and
                                // closing this dialog does not bring the banner back.
                                showBonusDialog(false, true);
                            }


                        } else {
                            if (progressDialog != null) progressDialog.dismiss();

                            // Result code 409 is handled like a claim already made: the date is
                            // saved, any open bonus dialog is closed and the added star count is
                            // shown.
                            if (result.resultCode == 409) {
                                saveLastReceiveDate();
                                if (bonusDialog != null) bonusDialog.dismiss();
                                showLoginBonusDialog(result.addedStarNum);
                            } else {
                                if (isManual) {

                                    // Retry repeats the request with the original flags;
                                    // setCancelable(false) means only the buttons can close this
                                    // dialog.
                                    ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(activity,
                                            activity.getString(R.string.dialog_common_title_network_err),
                                            activity.getString(R.string.dialog_common_message_network_err),
                                            activity.getString(R.string.button_common_retry),
                                            activity.getString(R.string.button_common_cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    requestLoginBonus(isManual, ad);
                                                }
                                            }, null
                                    );
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public Loader<LoginBonusResult> onCreateLoader(int i, Bundle bundle) {
                        loader = new LoginBonusLoader(activity.getApplicationContext());
                        loader.forceLoad();
                        return loader;
                    }
                });
    }

    /**
     * starNumText is looked up again from bannerView before writing; show=false clears the text
     * instead of formatting it.
     */
    private void updateBannerView(final boolean show) {
        dailyBonusBanner.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            starNumText = bannerView.findViewById(R.id.login_bonus_banner_star_num);
            starNumText.setText(activity.getString(R.string.top_login_bonus_login_banner_star, getStarCountForDay()));
        } else {
            starNumText.setText("");
        }

        // Broadcasts the banner's resulting visibility value through HeaderVisibilityReceiver
        // after each change.
        HeaderVisibilityReceiver.sendVisibility(activity, dailyBonusBanner.getVisibility());
    }

    /**
     * True only if a date was stored and DateUtil.isToday accepts it.
     */
    private boolean isBonusReceivedToday() {
        final Date lastReceive = getLastReceiveDate();
        return lastReceive != null && DateUtil.isToday(lastReceive);
    }

    private void initBanner() {
        bannerView = activity.getLayoutInflater().inflate(R.layout.view_daily_bonus_banner, null);
        dailyBonusBanner = bannerView.findViewById(R.id.top_daily_bonus_banner);
        starNumText = bannerView.findViewById(R.id.login_bonus_banner_star_num);
        starNumText.setText("");
        dailyBonusBanner.setVisibility(View.GONE);

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyBonusManager.this.checkAndLoadBonus(true);
            }
        });
    }

    private void updateStarText() {
        starNumText = bannerView.findViewById(R.id.login_bonus_banner_star_num);
        starNumText.setText(activity.getString(R.string.top_login_bonus_login_banner_star, getStarCountForDay()));
    }

    private void saveLastReceiveDate() {
        SharedPreferences.Editor edit = activity.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE).edit();
        edit.putLong("last_daily_bonus_receive_date", new Date().getTime());
        edit.commit();
    }

    private Date getLastReceiveDate() {
        Long lastMillis = activity.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE)
                .getLong("last_daily_bonus_receive_date", 0L);
        // 0 is the default for a missing key, so it maps to null, meaning no claim stored yet.
        if (lastMillis == 0L) return null;
        else return new Date(lastMillis);
    }

    /**
     * Example: loginCount 3 with table {10, 20, 30, 50} returns 30; a count of 0 or one past the
     * table end returns 0.
     */
    private int getStarCountForDay() {
        if( (loginCount - 1) < 0 || (loginCount - 1) >= bonusTable.length) {
            return 0;
        }
        else {
            return bonusTable[loginCount - 1];
        }
    }

    /**
     * A still-visible dialog is dismissed before the field is replaced, so the old one is not left
     * on screen with no reference.
     */
    private void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = ProgressDialogs.createProgressDialog(activity,
                activity.getString(R.string.progress_dialog_download_now), false);
        progressDialog.show();
    }

    /**
     * Same one-based lookup as getStarCountForDay, but returns 0 before any table has loaded; day
     * 1 reads bonusTable[0].
     */
    public int getBonusForDay(int day) {
        if( bonusTable == null) return 0;
        if( (day - 1) >= 0 && (day - 1) < bonusTable.length) {
            return bonusTable[day - 1];
        } else {
            return 0;
        }
    }

    /**
     * isManual is true for a banner tap, which makes failures show an error dialog; when today's
     * date is already stored the banner is only hidden.
     */
    public void checkAndLoadBonus(boolean isManual) {
        if (!isBonusReceivedToday()) {
            loadDailyBonus(isManual);
        } else {
            updateBannerView(false);
        }
    }

    public boolean isAdRewarded(){
        return adRewarded;
    }

    /**
     * With isFreePremium set, the ad flag is cleared and the banner hidden without any request;
     * otherwise a manual claim on the video path starts.
     */
    public void completeBonusFlow( final boolean isFreePremium) {
        if(isFreePremium) {
            adRewarded = false;
            updateBannerView(false);
            return;
        }

        // requestLoginBonus calls showProgressDialog, which dismisses this dialog and shows a new
        // one in its place.
        progressDialog = ProgressDialogs.createProgressDialog(activity,
                activity.getString(R.string.progress_dialog_download_now), false);
        progressDialog.show();

        requestLoginBonus(true, true);
    }

    /**
     * True only when today's claim is unrecorded, neither the progress nor the bonus dialog is
     * showing, and the banner is not already visible.
     */
    public boolean shouldShowBanner() {
        return !isBonusReceivedToday() &&
                !(progressDialog != null && progressDialog.isShowing()) &&
                !(bonusDialog != null && bonusDialog.isShowing()) &&
                (dailyBonusBanner.getVisibility() != View.VISIBLE);
    }

    public View getBannerView() {
        return bannerView;
    }

    /**
     * Wraps one rewarded video instance created on the first load and reused afterwards, together
     * with the listener that links playback to the bonus dialogs.
     */
    public class RewardVideoAd {

        private NendAdRewardedVideo video;
        /**
         * Whether the next successful load should play at once; it is reset before playing so a
         * later load does not autoplay.
         */
        private boolean shouldPlay;

        public void load(boolean shouldPlay) {
            this.shouldPlay = shouldPlay;
            if(video == null ) {
                video = new NendAdRewardedVideo(activity, 0, "YOUR_NEND_API_KEY");
                User user = UserSession.getCurrentUser();
                if( user != null ) {
                    // Any gender value other than male is reported as female in the targeting
                    // feature.
                    NendAdUserFeature feature = new NendAdUserFeature.Builder()
                            .setGender(user.genderType == Gender.MALE.getValue() ?
                                    NendAdUserFeature.Gender.MALE : NendAdUserFeature.Gender.FEMALE)
                            .setAge(user.getAge())
                            .build();

                    video.setUserFeature(feature);
                }
                // The listener is attached only when the instance is first created.
                setListener();
            }
            // loadAd runs on every call, including when the instance already exists.
            video.loadAd();
        }

        public boolean showAd() {
            if (video != null && video.isLoaded()) {
                video.showAd(activity);
                return true;
            } else {
                return false;
            }
        }

        public void release() {
            if (video != null) {
                video.releaseAd();
            }
        }

        public void setListener(){
            if( video == null) return;
            video.setAdListener(new NendAdRewardedListener() {
                @Override
                public void onStarted(NendAdVideo nendAdVideo) {
                    // Closes the dialogs left waiting for the video once playback starts.
                    if (bonusDialog != null) bonusDialog.dismiss();
                    if (progressDialog != null) progressDialog.dismiss();
                }

                @Override
                public void onCompleted(NendAdVideo nendAdVideo) {
                    // Completion only sets the flag; the bonus dialog comes back from onClosed.
                    adRewarded = true;
                }

                @Override
                public void onStopped(NendAdVideo nendAdVideo) {

                }

                @Override
                public void onRewarded(NendAdVideo nendAdVideo, NendAdRewardItem nendAdRewardItem) {

                }

                @Override
                public void onClosed(NendAdVideo nendAdVideo) {
                    // Closing the video reopens the bonus flow through showBonusDialog with
                    // isFromAd true.
                    showBonusDialog(false, true);
                }

                @Override
                public void onLoaded(NendAdVideo nendAdVideo) {
                    if( shouldPlay ) {
                        shouldPlay = false;
                        showAd();
                    }
                }

                @Override
                public void onFailedToLoad(NendAdVideo nendAdVideo, int i) {
                    // A load failure while playback was requested is treated like a watched video:
                    // the flag is set and the bonus dialog shown, so the flow still ends in a
                    // dialog.
                    if(shouldPlay) {
                        shouldPlay = false;
                        if (progressDialog != null) progressDialog.dismiss();
                        bonusDialog.dismiss();
                        adRewarded = true;
                        showBonusDialog(false, true);
                    }
                }

                @Override
                public void onFailedToPlay(NendAdVideo nendAdVideo) {

                }

                @Override
                public void onShown(NendAdVideo nendAdVideo) {

                }

                @Override
                public void onAdClicked(NendAdVideo nendAdVideo) {

                }

                @Override
                public void onInformationClicked(NendAdVideo nendAdVideo) {

                }
            });
        }
    }

    public void releaseRewardAd() {
        rewardAd.release();
    }

    /**
     * Hides the banner and clears both flags so the next loadDailyBonus can open the bonus dialog
     * again.
     */
    public void resetBonusState() {
        updateBannerView(false);
        adRewarded = false;
        hasReceived = false;
    }

    public int getLoginDays() {
        return loginCount;
    }

    /**
     * Female users always count as premium; other users read the is_purchased preference, which is
     * false when unset.
     */
    public boolean isPremium() {
        User user = UserSession.getCurrentUser();

        if( user != null && user.genderType == Gender.FEMALE.getValue() ) {
            return true;
        } else {
            return activity.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE)
                    .getBoolean("is_purchased", false);
        }
    }
}
