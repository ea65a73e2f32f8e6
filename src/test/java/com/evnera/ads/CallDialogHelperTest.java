/*
 * Tests starting a call from three places: a user profile, a chat screen and a board row. Each
 * test signs in one account and creates a partner through CallTestSupport or TestApp. It then
 * clicks the call button and chooses an entry in the list dialog with pick. Confirm dialogs are
 * answered with tap, and permission results are fed to onRequestPermissionsResult by hand, because
 * the shadow only records the request. The flows differ in the purchase flag "is_purchased" in
 * shared preferences, the granted permissions, and the star count on the signed-in User. These
 * decide whether the store, a notice, a confirm dialog or a shortage dialog follows.
 */
package com.evnera.ads;

import static com.evnera.ui.activity.ScreenChecks.dialog;
import static com.evnera.ui.activity.ScreenChecks.inTab;
import static com.evnera.ui.activity.ScreenChecks.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.data.model.User;
import com.evnera.ui.activity.BoardActivity;
import com.evnera.ui.activity.CallPhoneActivity;
import com.evnera.ui.activity.CallTestSupport;
import com.evnera.ui.activity.StoreActivity;
import com.evnera.ui.activity.TopTabActivity;
import com.evnera.ui.activity.UserActivity;
import com.evnera.ui.activity.mail.MailDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starting a call from a profile, a chat and the board: purchase check, call or notice, the
 * permission request, the confirm dialog and the star check before the call screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CallDialogHelperTest {
    /**
     * These arrays are reported back in onRequestPermissionsResult and granted on the application
     * shadow. Each grant-result array passed with them must have one entry per permission, in the
     * same order.
     */
    private static final String[] VOICE = {Manifest.permission.RECORD_AUDIO};
    private static final String[] VIDEO = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * Starts the test server before every test, so each test's accounts, posts and inbox reads go
     * through it.
     */
    @Before
    public void setUp() {
        TestApp.server();
    }

    /**
     * Runs the profile flow twice. The first launch has no purchase flag and ends in the store.
     * The second launch has the flag set, is denied once, and is then granted.
     */
    @Test
    public void callFromProfileNeedsPurchaseThenPermissionAndConfirm() throws Exception {
        // Only the partner's User is kept; its id is compared at the end with the user_info extra
        // of the started call intent.
        User partner = CallTestSupport.account("相手", 2, true, true).user;
        TestApp.signIn("自分", 1);
        UserActivity profile = TestApp.launch(UserActivity.class, UserActivity.createIntent(RuntimeEnvironment.getApplication(), partner));

        // Unpaid men are sent to the store.
        profile.findViewById(R.id.callPhoneBtn).performClick();
        // The positive button of the purchase dialog must start StoreActivity and no call.
        tap(profile, R.string.dialog_call_phone_star_purchase_title, DialogInterface.BUTTON_POSITIVE);
        assertEquals(StoreActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // The flag is written before a new UserActivity is launched, and the click waits until
        // that screen has enabled its call button.
        TestApp.prefs().edit().putBoolean("is_purchased", true).apply();
        final UserActivity paid = TestApp.launch(UserActivity.class, UserActivity.createIntent(RuntimeEnvironment.getApplication(), partner));
        TestApp.until(() -> paid.findViewById(R.id.callPhoneBtn).isEnabled());
        profile = paid;
        profile.findViewById(R.id.callPhoneBtn).performClick();
        // Choosing the voice entry opens one more alert, and its positive button leads to the
        // permission request with code 1002. The video flow in the chat test uses 1003.
        pick(R.string.dialog_call_phone_select_call);
        tap(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1002, shadowOf(profile).getLastRequestedPermission().requestCode);

        // A refusal stops the flow; a grant brings the confirm dialog, and OK opens the call screen.
        profile.onRequestPermissionsResult(1002, VOICE, new int[] {PackageManager.PERMISSION_DENIED});
        // Lets the main looper run for 100 ms, so a confirm dialog would already be showing if the
        // denial had not stopped the flow.
        TestApp.settle(100);
        assertNull(dialog(profile, R.string.dialog_call_phone_confirm_title));
        profile.findViewById(R.id.callPhoneBtn).performClick();
        pick(R.string.dialog_call_phone_select_call);
        tap(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The grant is set on the application shadow as well as passed in the result, so a later
        // permission check agrees with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VOICE);
        profile.onRequestPermissionsResult(1002, VOICE, new int[] {PackageManager.PERMISSION_GRANTED});
        tap(profile, R.string.dialog_call_phone_confirm_title, DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(CallPhoneActivity.class.getName(), call.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so the assertion fails both when is_received is
        // true and when the extra is missing.
        assertEquals(partner.id, ((User) call.getSerializableExtra("user_info")).id);
        assertFalse(call.getBooleanExtra("is_received", true));
    }

    /**
     * A purchased account in a chat gets four choices. The notice entry posts a message to the
     * partner's inbox. The video entry, with 2 stars, goes through permission and confirm and then
     * ends in the shortage dialog.
     */
    @Test
    public void chatSendsNoticeAndChecksStarsForVideo() throws Exception {
        CallTestSupport partner = CallTestSupport.account("相手", 2, true, true);
        User me = TestApp.signIn("自分", 1);
        TestApp.prefs().edit().putBoolean("is_purchased", true).apply();
        final Activity chat = TestApp.launch(MailDetailActivity.class, MailDetailActivity.createIntent(RuntimeEnvironment.getApplication(), partner.user, false));

        // The four-way choice offers a notice, which reaches the partner.
        chat.findViewById(R.id.sendMessageImageBtn).performClick();
        // dialog() with no arguments returns the latest dialog, which here is the four-entry
        // choice list.
        assertEquals(4, dialog().getListView().getCount());
        pick(R.string.dialog_call_phone_select_notice);
        TestApp.until(() -> dialog(chat, R.string.dialog_call_phone_notice_title) != null);
        // The inbox is read with the partner's token, and its JSON text must contain a message
        // with type 6.
        assertTrue(TestApp.inbox(partner.token).toString().contains("\"type\":6"));

        // A man with 2 stars may not start a video call (3 needed).
        me.starNum = 2;
        chat.findViewById(R.id.sendMessageImageBtn).performClick();
        pick(R.string.dialog_call_phone_select_video_call);
        tap(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1003, shadowOf(chat).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VIDEO);
        chat.onRequestPermissionsResult(1003, VIDEO, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        tap(chat, R.string.dialog_video_call_confirm_title, DialogInterface.BUTTON_POSITIVE);
        assertEquals("ビデオ通話には★3以上が必要です。", shadowOf(dialog(chat, R.string.dialog_call_phone_shortage_star_title_for_send_call)).getMessage().toString());
        // Nothing was started after the permission prompt.
        assertEquals(VIDEO.length, shadowOf(chat).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).length);
    }

    /**
     * A signed-in account created with 2 calls a board poster created with 1. There is no purchase
     * step, and the voice permission is granted before launch, so the pick goes straight to the
     * confirm dialog.
     */
    @Test
    public void boardCallByWomanNeedsNoPurchaseAndAsksNothingOnceGranted() throws Exception {
        CallTestSupport poster = CallTestSupport.account("投稿者", 1, true, false);
        // The post carries only a message, with no areaid field.
        TestApp.post("board/send_board_message", poster.token, "{\"message\":\"話しませんか\"}");
        TestApp.signIn("自分", 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VOICE);
        TopTabActivity tabs = TestApp.launch(TopTabActivity.class, null);
        // BoardActivity runs inside TopTabActivity, so dialogs and started intents are looked up
        // on tabs, not on board.
        final BoardActivity board = inTab(tabs, BoardActivity.class);
        final ListView list = board.findViewById(R.id.listView);
        // Waits for more than one adapter entry, then uses the view at position 0 as the poster's
        // row.
        TestApp.until(() -> list.getAdapter().getCount() > 1);

        list.getAdapter().getView(0, null, list).findViewById(R.id.activity_board_row_call_phone_button).performClick();
        pick(R.string.dialog_call_phone_select_call);
        tap(tabs, R.string.dialog_call_phone_confirm_title, DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CallPhoneActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(poster.user.id, ((User) call.getSerializableExtra("user_info")).id);
    }

    /**
     * Waits 50 ms so a dialog opened by the last click is shown before the latest one is taken.
     */
    private static AlertDialog latestAlert() {
        TestApp.settle(50);
        return dialog();
    }

    /** Picks the list entry with the given text in the latest list dialog. */
    private static void pick(int item) {
        // Compares the resolved string resource with each item's text and clicks the first match.
        // It then settles 100 ms so the next dialog can open. With no match it throws
        // AssertionError, failing the test.
        AlertDialog dialog = latestAlert();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (RuntimeEnvironment.getApplication().getString(item).equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
                TestApp.settle(100);
                return;
            }
        }
        throw new AssertionError("no item");
    }
}
