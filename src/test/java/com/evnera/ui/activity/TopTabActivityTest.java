/*
 * Drives the tab screen under Robolectric. It covers the logged-out cover and the return from
 * registration, the tab badges, the purchase-state fetch, the news and review prompts, call
 * permits, the exit prompt and the daily login bonus. Most tests first call quietDay() so that no
 * bonus, news or review dialog pops up on resume and hides what is being checked; the tests about
 * those dialogs leave the matching preference unset on purpose. Dialogs are found through
 * ScreenChecks and ShadowDialog and driven by their buttons. Outcomes are read from preferences,
 * the session user, the started intents and the server.
 */
package com.evnera.ui.activity;

import static com.evnera.TestApp.prefs;
import static com.evnera.ui.activity.ScreenChecks.alertTitled;
import static com.evnera.ui.activity.ScreenChecks.dialog;
import static com.evnera.ui.activity.ScreenChecks.ok;
import static com.evnera.ui.activity.ScreenChecks.showing;
import static com.evnera.ui.activity.ScreenChecks.tap;
import static com.evnera.ui.activity.ScreenChecks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.NewsShownTracker;
import com.evnera.ads.UserSession;
import com.evnera.data.model.User;
import com.evnera.db2.MessageDao;
import com.evnera.model.message2.Message;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** The tab screen: cover while logged out, badges and notices, the daily login bonus, exit. */
@RunWith(RobolectricTestRunner.class)
public class TopTabActivityTest {
    @Before
    public void setUp() {
        TestApp.server();
    }

    private static int badge(TopTabActivity tabs, String tag) {
        // Returns a visibility constant, so callers compare with View.VISIBLE or View.GONE.
        return tabs.getTabByTag(tag).findViewById(R.id.view_top_tab_layout_unread_image).getVisibility();
    }

    /** Today's bonus and news are done and the review given, so a resume shows no notice. */
    private void quietDay() {
        // commit() writes at once, so a screen launched right after already sees today's date and
        // the review flag.
        prefs().edit().putLong("last_daily_bonus_receive_date", new Date().getTime()).putBoolean("is_reviewed", true).commit();
        NewsShownTracker.markNewsShown(RuntimeEnvironment.getApplication());
    }

    private static Dialog bonusDialog(final String title) {
        // The offer and the thank-you dialog both carry watchVideoBtn, so only the title tells
        // them apart; requiring isShowing keeps a dismissed earlier dialog from matching.
        TestApp.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.watchVideoBtn) != null
                    && title.equals(text(d.findViewById(R.id.title)));
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loggedOutCoverOpensRegistrationAndTabsReloadAfterIt() {
        // Both the stored token and the in-memory user are cleared, so the screen starts logged
        // out and shows its cover.
        new UserSession().clearToken();
        UserSession.setCurrentUser(null);
        ActivityController<TopTabActivity> controller = Robolectric.buildActivity(TopTabActivity.class).setup();
        TopTabActivity tabs = controller.get();
        View cover = tabs.findViewById(R.id.activity_tab_cover);
        assertEquals(View.VISIBLE, cover.getVisibility());

        cover.performClick();
        // Registration is started for a result, and its requestCode is needed to hand the result
        // back below.
        ShadowActivity.IntentForResult register = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());

        // Paused while the user signs in, and quietDay runs before resume, so no notice covers the
        // reloaded tabs.
        controller.pause();
        quietDay();
        TestApp.signIn("登録したて", 1);
        shadowOf(tabs).callOnActivityResult(register.requestCode, Activity.RESULT_OK, new Intent().putExtra("RegistActivityKey", "SuccessUserCreate"));
        controller.resume();
        // After the OK result and resume, the cover is gone and the search badge shows, so the
        // tabs loaded for the new user.
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(View.VISIBLE, badge(tabs, "TAB_SEARCH"));
    }

    @Test
    public void badgesShowFootprintsUnreadSendersAndSale() throws Exception {
        quietDay();
        prefs().edit().putBoolean("is_completed_profile", true).commit();
        User me = TestApp.signIn("バッジ", 1);
        JSONObject visitor = TestApp.createUser("訪問者", 2);
        // The visitor views my profile, which gives the server something to badge.
        TestApp.visit(visitor.getString("user_token"), me.id);
        MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
        // nanoTime makes a base id, and the three rows take it and the next two.
        long id = System.nanoTime();
        // Two messages come from sender 7001 and one from 7002, so the mail badge reads 2, a count
        // of senders rather than of the 3 messages.
        dao.insertMessage(new Message(id, 7001L, me.id, 1, "a", true, false, new Date()));
        dao.insertMessage(new Message(id + 1, 7001L, me.id, 1, "b", true, false, new Date()));
        dao.insertMessage(new Message(id + 2, 7002L, me.id, 2, "c", true, false, new Date()));

        final TopTabActivity tabs = TestApp.launch(TopTabActivity.class, null);
        // Waits for both the option badge and the campaign flag before the other badges are read.
        TestApp.until(() -> badge(tabs, "TAB_OPTION") == View.VISIBLE && tabs.isCampaignActive());

        assertEquals("2", text(tabs.getTabByTag("TAB_MAIL").findViewById(R.id.view_top_tab_layout_unread_text)));
        assertEquals(View.VISIBLE, badge(tabs, "TAB_MAIL"));
        assertEquals(View.VISIBLE, badge(tabs, "TAB_CALL"));
    }

    @Test
    public void purchaseStateIsFetchedAndAnUnfinishedPurchaseLeadsToTheStore() throws Exception {
        quietDay();
        TestApp.signIn("購入済み", 1);
        // The server now holds a payment for this user, while the local flag below marks a
        // purchase as unfinished.
        TestApp.post("product/send_android_payment/", new UserSession().getToken(),
                "{\"google_play_product_id\":\"com.evnera.product.plan1\",\"purchase_token\":\"tok-" + System.nanoTime() + "\"}");
        prefs().edit().putBoolean("is_purchase_uncompleted", true).commit();

        TopTabActivity tabs = TestApp.launch(TopTabActivity.class, null);
        TestApp.until(() -> showing(tabs.getString(R.string.top_have_untreated_data)));
        // Confirming the notice opens the store; is_purchased turns true once the screen has
        // fetched the purchase state from the server.
        ok();

        assertEquals(StoreActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        TestApp.until(() -> prefs().getBoolean("is_purchased", false));
    }

    @Test
    public void newsShowsOnceADayThenTheReviewPromptLeadsToTheMarket() {
        // Only the bonus date is set, so news shows on the first resume and the review prompt on
        // the next.
        prefs().edit().putLong("last_daily_bonus_receive_date", new Date().getTime()).commit();
        TestApp.signIn("お知らせ", 2);
        ActivityController<TopTabActivity> controller = Robolectric.buildActivity(TopTabActivity.class).setup();
        TopTabActivity tabs = controller.get();
        // Confirming the news marks it shown for today, so shouldShowNews turns false.
        tap(alertTitled("サービス開始のお知らせ"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(NewsShownTracker.shouldShowNews(tabs));

        controller.pause().resume();
        AlertDialog review = alertTitled(tabs.getString(R.string.dialog_review_title));
        ((RatingBar) review.findViewById(R.id.dialog_review_rating_bar)).setRating(5);
        tap(alertTitled(tabs.getString(R.string.top_dialog_review_result_thanks_title)), DialogInterface.BUTTON_POSITIVE);

        // The market intent is read from the application's shadow, not the activity's.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.evnera", market.getDataString());
        assertTrue(prefs().getBoolean("is_reviewed", false));
        // With is_reviewed set, a further resume brings no dialog: the latest one is no longer
        // showing.
        controller.pause().resume();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void callPermitsFollowHeldPermissionsToTheServer() throws Exception {
        quietDay();
        User me = TestApp.signIn("通話許可", 2);
        // Only RECORD_AUDIO is granted and the camera is not, while both permit flags start true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs().edit().putBoolean("is_call_phone_permit", true).putBoolean("is_video_call_permit", true).commit();

        TestApp.launch(TopTabActivity.class, null);
        TestApp.settle(500);

        // The screen turns the video permit off and sends the new permits: voice stays on, video
        // goes off on the server too.
        assertFalse(prefs().getBoolean("is_video_call_permit", true));
        JSONObject permit = TestApp.post("call_phone/get_user_permit", new UserSession().getToken(), "{\"user_id\":\"" + me.id + "\"}");
        assertTrue(permit.getBoolean("call_phone_permit"));
        assertFalse(permit.getBoolean("video_call_permit"));
    }

    @Test
    public void backAsksBeforeClosing() {
        quietDay();
        TestApp.signIn("終了", 2);
        TopTabActivity tabs = TestApp.launch(TopTabActivity.class, null);

        // Back alone does not finish the screen; only confirming the prompt does.
        tabs.onBackPressed();
        assertFalse(tabs.isFinishing());
        TestApp.until(() -> showing(tabs.getString(R.string.top_confirm_finish)));
        ok();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void dailyBonusThroughTheRewardedVideo() {
        // News is marked shown but the bonus date is left unset, so the bonus offer appears.
        NewsShownTracker.markNewsShown(RuntimeEnvironment.getApplication());
        TestApp.signIn("ボーナス", 1);
        TopTabActivity tabs = TestApp.launch(TopTabActivity.class, null);

        Dialog offer = bonusDialog(tabs.getString(R.string.top_dialog_login_bonus_title));
        assertEquals(tabs.getString(R.string.top_dialog_login_bonus_watch), text(offer.findViewById(R.id.watchVideoBtn)));
        assertEquals("★1もらえる", text(tabs.getAdView().findViewById(R.id.login_bonus_banner_star_num)));
        // Watching leads to the thank-you dialog, whose same button only closes it.
        offer.findViewById(R.id.watchVideoBtn).performClick();
        Dialog thanks = bonusDialog(tabs.getString(R.string.top_dialog_login_bonus_thankyou));
        thanks.findViewById(R.id.watchVideoBtn).performClick();

        assertFalse(thanks.isShowing());
        // The bonus adds 1 star: 10 becomes 11, the banner hides and the claim date is stored.
        assertEquals(Integer.valueOf(11), UserSession.getCurrentUser().starNum);
        assertEquals(View.GONE, tabs.getAdView().findViewById(R.id.top_daily_bonus_banner).getVisibility());
        assertTrue(prefs().getLong("last_daily_bonus_receive_date", 0) > 0);
    }

    @Test
    public void premiumUsersGetTheBonusDirectlyAndAClaimElsewhereIsOnlyShown() throws Exception {
        NewsShownTracker.markNewsShown(RuntimeEnvironment.getApplication());
        TestApp.signIn("女性会員", 2);
        TopTabActivity tabs = TestApp.launch(TopTabActivity.class, null);
        Dialog granted = bonusDialog(tabs.getString(R.string.top_dialog_login_bonus_title));
        // This user gets the bonus at once: the close button is hidden and the balance is already
        // 11.
        assertEquals(View.INVISIBLE, granted.findViewById(R.id.closeBtn).getVisibility());
        assertEquals(Integer.valueOf(11), UserSession.getCurrentUser().starNum);

        // With the local date removed, another account claims its bonus on the server directly, so
        // the next launch only shows the claimed amount of 1 star and stores the date.
        prefs().edit().remove("last_daily_bonus_receive_date").commit();
        TestApp.signIn("別端末", 1);
        TestApp.post("user/call_login_bonus/", new UserSession().getToken(), "{}");
        tabs = TestApp.launch(TopTabActivity.class, null);
        String claimed = tabs.getString(R.string.top_receive_login_bonus, 1);
        TestApp.until(() -> showing(claimed));
        assertTrue(prefs().getLong("last_daily_bonus_receive_date", 0) > 0);
    }
}
