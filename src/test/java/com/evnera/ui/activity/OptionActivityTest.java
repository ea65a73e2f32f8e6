/*
 * Checks the options screen under Robolectric. Each switch or row is clicked, then the test waits
 * for the saved prefs and compares them with what the server holds, read through direct posts.
 * Push state is read back by having another user send a push and taking the registration id the
 * server recorded. The call permit switches run inside the tab host, because the permission
 * request is made on it. Failing paths use a refused token and expect the old state to be kept.
 */
package com.evnera.ui.activity;

import static com.evnera.TestApp.prefs;
import static com.evnera.ui.activity.ScreenChecks.dialog;
import static com.evnera.ui.activity.ScreenChecks.inTab;
import static com.evnera.ui.activity.ScreenChecks.next;
import static com.evnera.ui.activity.ScreenChecks.ok;
import static com.evnera.ui.activity.ScreenChecks.showing;
import static com.evnera.ui.activity.ScreenChecks.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Switch;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.PermissionChecker;
import com.evnera.ads.UserSession;
import com.evnera.data.model.User;
import com.evnera.fcm.RegistrationIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionActivityTest {

    /** The push id the server holds for the user, as a push to him from another user records it. */
    private static Object pushIdOnServer(User user) throws Exception {
        // A fresh sender is made on each call; its push makes the server record the target's
        // registration id, which is read from the last push entry.
        JSONObject other = TestApp.createUser("送り手", 1);
        TestApp.post("push/send_push/", other.getString("user_token"), "{\"to_id\":" + user.id + ",\"message\":\"x\"}");
        return TestApp.last("push").get("registration_id");
    }

    @Test
    public void pushOffAndOnReachServerAndLeaveReturnsToStart() throws Exception {
        User me = TestApp.signIn("設定太郎", 1);
        String token = new UserSession().getToken();
        OptionActivity activity = TestApp.launch(OptionActivity.class, null);
        Switch push = (Switch) activity.findViewById(R.id.notificationRow);
        assertTrue(push.isChecked());

        push.performClick();
        // The default of true means the wait ends only on a stored false; the server must then
        // hold no push id.
        TestApp.until(() -> !prefs().getBoolean("is_push_enabled", true));
        assertNull(pushIdOnServer(me));
        push.performClick();
        // Turning push on starts RegistrationIntentService instead of posting at once, and the
        // test runs that service itself.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        // The service stores push_reg_token, and the server must then hold the same value.
        TestApp.until(() -> prefs().getString("push_reg_token", null) != null);
        assertEquals(prefs().getString("push_reg_token", null), pushIdOnServer(me));

        activity.findViewById(R.id.leaveRow).performClick();
        // Confirms the leave dialog; the completion message shows once the account is gone.
        ok();
        TestApp.until(() -> showing(activity.getString(R.string.option_leave_complete_message)));
        assertFalse(new UserSession().hasToken());
        assertNull(UserSession.getCurrentUser());
        // Dismissing the completion message starts WelcomeActivity and finishes this screen.
        ok();
        Intent start = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The old token now gets result code 401 from the server.
        assertEquals(401, TestApp.post("user/is_purchased/", token, "{}").optInt("result_code"));
    }

    @Test
    public void rowsOpenTheirScreensAndSettingsAreKept() throws Exception {
        User me = TestApp.signIn("設定花子", 2);
        JSONObject visitor = TestApp.createUser("訪問者", 1);
        // A visit from another user leaves one footprint, shown as the "1" badge once the count
        // loads.
        TestApp.visit(visitor.getString("user_token"), me.id);
        OptionActivity activity = TestApp.launch(OptionActivity.class, null);
        TextView badge = (TextView) activity.findViewById(R.id.footprintRow).findViewById(R.id.unReadTv);
        TestApp.until(() -> "1".contentEquals(badge.getText()));

        activity.findViewById(R.id.vibrationRow).performClick();
        activity.findViewById(R.id.orderByUnreadRow).performClick();
        // One click each turns vibration off from its default of on, and order-by-unread on from
        // its default of off.
        assertFalse(prefs().getBoolean("is_vibrate_enabled", true));
        assertTrue(prefs().getBoolean("is_order_by_unread", false));
        TextView version = (TextView) activity.findViewById(R.id.currentVersionRow).findViewById(R.id.valueTv);
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, version.getText().toString());
        activity.findViewById(R.id.informationRow).performClick();
        // The information row shows the notice dialog with the expected title.
        TestApp.until(() -> dialog() != null && "サービス開始のお知らせ".equals(title()));

        activity.findViewById(R.id.footprintRow).performClick();
        assertEquals(".ui.activity.FootPrintActivity", next(activity));
        // Opening the footprint screen clears the badge text.
        assertEquals("", badge.getText().toString());
        int[] rows = {R.id.myPage, R.id.addStarRow, R.id.priceDescriptionRow, R.id.serviceGuideRow, R.id.licenseRow, R.id.inquiryRow};
        // Expected targets in the same order as rows; the inquiry row opens a mail intent written
        // as ACTION_SENDTO with a mailto uri.
        String[] opened = {".ui.activity.MyPageActivity", ".ui.activity.StoreActivity", ".ui.activity.PriceDescriptionActivity",
                ".ui.activity.ServiceGuideActivity", ".ui.activity.LicenseActivity", Intent.ACTION_SENDTO + " mailto:"};
        for (int n = 0; n < rows.length; n++) {
            activity.findViewById(rows[n]).performClick();
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            // peekNextStartedActivity reads the intent without removing it, so next still sees the
            // same one.
            assertTrue(next(activity).startsWith(opened[n]));
            if (n >= 2 && n <= 4) { // the price, guide and licence screens show as they are opened
                // Rows 2 to 4 are also built and set up from their intents.
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            }
        }
    }

    @Test
    public void callPermitSwitchesReachServerAndTheLastOffEndsStandby() throws Exception {
        User me = TestApp.signIn("通話許可", 2);
        // A tab screen: its host is the tab activity, which asks for the permissions.
        TopTabActivity top = Robolectric.buildActivity(TopTabActivity.class).setup().get();
        OptionActivity activity = inTab(top, OptionActivity.class);
        Switch voice = (Switch) activity.findViewById(R.id.callPhonePermitRow);
        Switch video = (Switch) activity.findViewById(R.id.videoCallPermitRow);
        String permit = "{\"user_id\":" + me.id + "}";

        voice.performClick();
        ok();
        // The voice switch first asks for confirmation, then the host requests the permission with
        // code 1002.
        assertEquals(1002, shadowOf(top).getLastRequestedPermission().requestCode);
        // A denied RECORD_AUDIO result under the same code must leave the switch off and the pref
        // false.
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        TestApp.settle(200);
        assertFalse(voice.isChecked() || prefs().getBoolean("is_call_phone_permit", false));

        // With both permissions granted up front, the switches save without asking.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

        voice.performClick();
        video.performClick();
        TestApp.until(() -> prefs().getBoolean("is_call_phone_permit", false) && prefs().getBoolean("is_video_call_permit", false));
        assertTrue(voice.isChecked() && video.isChecked());
        JSONObject onServer = TestApp.post("call_phone/get_user_permit/", null, permit);
        // get_user_permit must then report both permits true.
        assertTrue(onServer.getBoolean("call_phone_permit") && onServer.getBoolean("video_call_permit"));

        // Standby is switched on to see what turning the permits off does to it.
        PermissionChecker.getInstance().setPermitted(true);
        voice.performClick();
        TestApp.until(() -> !prefs().getBoolean("is_call_phone_permit", true));
        // Video is still allowed, so turning voice off keeps standby on.
        assertTrue(PermissionChecker.getInstance().isPermitted());
        video.performClick();
        TestApp.until(() -> !prefs().getBoolean("is_video_call_permit", true));
        // Turning off the last allowed kind ends standby, and the server then reports both permits
        // false.
        assertFalse(PermissionChecker.getInstance().isPermitted());
        onServer = TestApp.post("call_phone/get_user_permit/", null, permit);
        assertFalse(onServer.getBoolean("call_phone_permit") || onServer.getBoolean("video_call_permit"));
    }

    @Test
    public void failedPushOffAndLeaveKeepTheOldState() throws Exception {
        TestApp.signIn("失敗", 1);
        // Every server call after this uses a token the test expects the server to refuse.
        new UserSession().saveToken("000000000");
        OptionActivity activity = TestApp.launch(OptionActivity.class, null);
        Switch push = (Switch) activity.findViewById(R.id.notificationRow);

        push.performClick();
        // The failed switch-off springs back to checked, and the pref stays true.
        TestApp.until(() -> push.isChecked());
        TestApp.settle(200);
        assertTrue(prefs().getBoolean("is_push_enabled", false));

        activity.findViewById(R.id.leaveRow).performClick();
        ok();
        // The leave fails with the API error message, the token and session user are kept, and
        // after ok the screen stays open.
        TestApp.until(() -> showing(activity.getString(R.string.dialog_common_message_api_err)));
        assertTrue(new UserSession().hasToken());
        assertNotNull(UserSession.getCurrentUser());
        ok();
        assertFalse(activity.isFinishing());
    }
}
