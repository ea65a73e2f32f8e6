/*
 * Drives the profile screen under Robolectric, opened either by user id or from a user model. It
 * checks what the screen shows and what its buttons send: footprints, call requests, winks,
 * reports and blocks, read back through the target's inbox, footprint list and the recorded push
 * and report entries. The call buttons depend on the viewer's gender and purchase flag and on the
 * target's account, and label() folds the enabled state into the label text so both are checked at
 * once. The last tests cover a missing user, a wink the server rejects and a viewer who is not
 * logged in.
 */
package com.evnera.ui.activity;

import static com.evnera.TestApp.prefs;
import static com.evnera.ui.activity.ScreenChecks.dialog;
import static com.evnera.ui.activity.ScreenChecks.message;
import static com.evnera.ui.activity.ScreenChecks.next;
import static com.evnera.ui.activity.ScreenChecks.ok;
import static com.evnera.ui.activity.ScreenChecks.showing;
import static com.evnera.ui.activity.ScreenChecks.text;
import static com.evnera.ui.activity.ScreenChecks.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.UserSession;
import com.evnera.data.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    private static JSONArray messagesOf(JSONObject user) throws Exception {
        // Tests read index 0 as the message just sent to this user.
        return TestApp.inbox(user.getString("user_token"));
    }

    @Test
    public void profileByIdShowsImageLeavesFootprintAndRequestsACall() throws Exception {
        User me = TestApp.signIn("閲覧者", 2);
        JSONObject target = TestApp.callee("相手", 1, true, false);
        TestApp.uploadProfileImage(target.getString("user_token"));
        // Only an id is passed, so the screen loads the user itself.
        UserActivity activity = TestApp.launch(UserActivity.class, new Intent().putExtra("id", TestApp.id(target)));
        Button voice = (Button) activity.findViewById(R.id.callPhoneBtn);
        Button video = (Button) activity.findViewById(R.id.videoCallBtn);
        // The video button's label is the last thing to settle, so the other checks wait for it.
        TestApp.until(() -> "ビデオ通話をリクエスト".contentEquals(video.getText()));
        assertEquals("相手", text(activity, R.id.nameTv));
        assertTrue(voice.isEnabled() && "通話する".contentEquals(voice.getText()));
        ImageView image = (ImageView) activity.findViewById(R.id.profileImageIv);
        // The profile image loads in the background; this waits for a bitmap 400 pixels wide.
        TestApp.until(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400);
        assertEquals(activity.getString(R.string.user_help_dialog_title), title());
        JSONArray visits = TestApp.post("foot_print/get_foot_prints/", target.getString("user_token"), "{}").getJSONArray("list");
        // Viewing left a footprint: the first entry on the target's list is the viewer.
        assertEquals(me.id.longValue(), visits.getJSONObject(0).getJSONObject("User").getLong("id"));

        // The click asks for confirmation, and ok() sends the request, after which the button
        // reads as requested and is disabled.
        video.performClick();
        ok();
        TestApp.until(() -> "リクエスト済み".contentEquals(video.getText()));
        assertFalse(video.isEnabled());
        assertEquals(activity.getString(R.string.dialog_call_phone_request_complete_message), message());
        // The request reaches the target's inbox as type 9; the wink below arrives as type 2.
        assertEquals(9, messagesOf(target).getJSONObject(0).getInt("type"));
        // Waits until a push is recorded and the newest one is addressed to the target.
        TestApp.until(() -> !TestApp.records("push").isEmpty() && pushTo(TestApp.id(target)));
    }

    /** Whether the newest push went to this user. */
    private static boolean pushTo(long to) {
        // Long.equals returns false for any non-Long, so this holds only if to_id is recorded as a
        // Long.
        return Long.valueOf(to).equals(TestApp.last("push").get("to_id"));
    }

    @Test
    public void winkOpensChatAndMenuReportsAndBlocks() throws Exception {
        TestApp.signIn("ウインク", 1);
        JSONObject target = TestApp.callee("お相手", 2, true, true);
        UserActivity activity = open(target);

        activity.findViewById(R.id.favoriteBtn).performClick();
        TestApp.until(() -> activity.getString(R.string.user_sent_message).equals(message()));
        // A sent wink disables its button; confirming the sent dialog opens the chat.
        assertFalse(activity.findViewById(R.id.favoriteBtn).isEnabled());
        assertEquals(2, messagesOf(target).getJSONObject(0).getInt("type"));
        ok();
        assertEquals(".ui.activity.mail.MailDetailActivity", next(activity));

        activity.onClickMailBtn(null);
        assertEquals(".ui.activity.mail.MailDetailActivity", next(activity));
        activity.onClickBoardHistory(null);
        assertEquals(".ui.activity.BoardMessageHistoryActivity", next(activity));

        activity.findViewById(R.id.menuBtn).performClick();
        // Menu item 1 opens the report dialog, taken as the newest dialog.
        shadowOf(dialog()).clickOnItem(1);
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.editText)).setText("迷惑行為");
        report.findViewById(R.id.okBtn).performClick();
        TestApp.until(() -> activity.getString(R.string.user_report_alert_success).equals(message()));
        assertEquals("迷惑行為", TestApp.last("report").get("message"));
        // The recorded report carries the typed text and the target's id.
        assertEquals(TestApp.id(target), TestApp.last("report").get("id"));

        activity.findViewById(R.id.menuBtn).performClick();
        // Menu item 0 asks to block, and ok() confirms it.
        shadowOf(dialog()).clickOnItem(0);
        ok();
        TestApp.until(() -> activity.getString(R.string.user_block_alert_success).equals(title()));
        String found = TestApp.post("user/search_users/", new UserSession().getToken(), "{\"gendertype\":2}").toString();
        // The trailing comma keeps an id that only starts with the target's digits from matching;
        // the blocked user must be gone from search.
        assertFalse(found.contains("\"id\":" + TestApp.id(target) + ","));
    }

    private static UserActivity open(JSONObject target) throws Exception {
        // Builds the intent from a user model instead of an id.
        return TestApp.launch(UserActivity.class, UserActivity.createIntent(RuntimeEnvironment.getApplication(), TestApp.user(target)));
    }

    private static String label(UserActivity activity, int id) {
        Button button = (Button) activity.findViewById(id);
        // A disabled button reads as its label followed by "(off)".
        return button.getText() + (button.isEnabled() ? "" : "(off)");
    }

    @Test
    public void callButtonsFollowWhoViewsWhom() throws Exception {
        TestApp.signIn("無課金", 1);
        JSONObject old = TestApp.callee("旧端末", 2, null, null);
        UserActivity unpaid = open(old);
        // An unpaid viewer gets the plain call labels.
        assertEquals("通話する", label(unpaid, R.id.callPhoneBtn));
        assertEquals("ビデオ通話する", label(unpaid, R.id.videoCallBtn));

        prefs().edit().putBoolean("is_purchased", true).commit();
        UserActivity paid = open(old);
        // Once is_purchased is set, both buttons become unsupported and disabled, and pressing
        // call starts nothing.
        TestApp.until(() -> label(paid, R.id.callPhoneBtn).equals("通話非対応(off)"));
        assertEquals("ビデオ通話非対応(off)", label(paid, R.id.videoCallBtn));
        paid.onClickCallPhoneBtn(null);
        assertEquals(null, shadowOf(paid).getNextStartedActivity());

        TestApp.signIn("女性", 2);
        UserActivity same = open(old);
        // A woman viewing a woman gets neither the footer nor the wink button.
        assertEquals(View.GONE, same.findViewById(R.id.footer_area).getVisibility());
        assertEquals(View.GONE, same.findViewById(R.id.favoriteBtn).getVisibility());

        // Her own profile, its large image out of reach: her own picture outlives the screen.
        User her = UserSession.getCurrentUser();
        her.image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        User shown = User.fromJson(TestApp.mine());
        // A non-null imageId makes the screen try to load the large image, which fails because it
        // runs offline.
        shown.imageId = 1L;
        ActivityController<UserActivity> own = Robolectric.buildActivity(UserActivity.class,
                UserActivity.createIntent(RuntimeEnvironment.getApplication(), shown, false));
        TestApp.offline(() -> {
            own.setup();
            TestApp.settle(500);
        });
        own.destroy();
        // Destroying the screen must leave the session user's own bitmap alive.
        assertFalse(her.image.isRecycled());
    }

    @Test
    public void missingUserFailedWinkAndLoggedOutViewer() throws Exception {
        User me = TestApp.signIn("拒否された", 1);
        UserActivity missing = TestApp.launch(UserActivity.class, new Intent().putExtra("id", 987654321L));
        // An id with no user ends in the network error dialog, and confirming it closes the
        // screen.
        TestApp.until(() -> showing(missing.getString(R.string.dialog_common_message_network_err)));
        ok();
        assertTrue(missing.isFinishing());

        JSONObject target = TestApp.callee("拒否", 2, true, true);
        // The target blocks the viewer first, so the wink fails and its button is enabled again.
        TestApp.post("user/block/", target.getString("user_token"), "{\"blockid\":" + me.id + "}");
        UserActivity blocked = open(target);
        blocked.findViewById(R.id.favoriteBtn).performClick();
        TestApp.until(() -> blocked.getString(R.string.user_wink_alert_failure).equals(message()));
        assertTrue(blocked.findViewById(R.id.favoriteBtn).isEnabled());

        // Clearing the token logs the viewer out, so a wink leads to registration instead.
        new UserSession().clearToken();
        JSONObject other = TestApp.callee("未登録から", 2, true, true);
        UserActivity visitor = open(other);
        visitor.findViewById(R.id.favoriteBtn).performClick();
        assertEquals(".ui.activity.RegisterActivity", next(visitor));
        TestApp.settle(300);
        // After 300 ms the target has no footprint and no message: a logged-out view sends
        // nothing.
        assertEquals(0, TestApp.post("foot_print/get_foot_prints/", other.getString("user_token"), "{}").getJSONArray("list").length());
        assertEquals(0, messagesOf(other).length());
    }
}
