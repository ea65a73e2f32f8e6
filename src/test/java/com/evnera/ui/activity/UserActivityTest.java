package com.evnera.ui.activity;

import static com.evnera.ui.activity.ScreenChecks.dialog;
import static com.evnera.ui.activity.ScreenChecks.message;
import static com.evnera.ui.activity.ScreenChecks.next;
import static com.evnera.ui.activity.ScreenChecks.ok;
import static com.evnera.ui.activity.ScreenChecks.prefs;
import static com.evnera.ui.activity.ScreenChecks.showing;
import static com.evnera.ui.activity.ScreenChecks.text;
import static com.evnera.ui.activity.ScreenChecks.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    /** Uploads a 600 px square as the user's profile image, as his own device would. */
    static void uploadProfileImage(String token) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server().url() + "images/upload/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XB");
        c.setRequestProperty("X-StarBeeToken", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XB\r\nContent-Disposition: form-data; name=\"is_profile\"\r\n\r\n1\r\n--XB\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            out.write("\r\n--XB--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** A new user on the server whose voice and video permits are as given (true/false, null = never set). */
    static JSONObject partner(String name, int gender, Boolean voice, Boolean video) {
        JSONObject p = TestApp.createUser(name, gender);
        String token = p.optString("user_token");
        if (voice != null) TestApp.post("call_phone/update_user_permit/", token, "{\"type\":1,\"permit\":" + (voice ? 1 : 0) + "}");
        if (video != null) TestApp.post("call_phone/update_user_permit/", token, "{\"type\":2,\"permit\":" + (video ? 1 : 0) + "}");
        return p;
    }

    static long id(JSONObject created) throws Exception {
        return created.getJSONObject("user").getLong("id");
    }

    private static JSONArray messagesOf(JSONObject user) throws Exception {
        return TestApp.post("chat/all_messages/", user.getString("user_token"), "{}").getJSONArray("list");
    }

    @Test
    public void profileByIdShowsImageLeavesFootprintAndRequestsACall() throws Exception {
        ApiServer server = TestApp.server();
        User me = TestApp.signIn("閲覧者", 2);
        JSONObject target = partner("相手", 1, true, false);
        uploadProfileImage(target.getString("user_token"));
        UserActivity activity = TestApp.launch(UserActivity.class, new Intent().putExtra("id", id(target)));
        Button voice = (Button) activity.findViewById(R.id.callPhoneBtn);
        Button video = (Button) activity.findViewById(R.id.videoCallBtn);
        TestApp.until(() -> "ビデオ通話をリクエスト".contentEquals(video.getText()));
        assertEquals("相手", text(activity, R.id.nameTv));
        assertTrue(voice.isEnabled() && "通話する".contentEquals(voice.getText()));
        ImageView image = (ImageView) activity.findViewById(R.id.profileImageIv);
        TestApp.until(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400);
        assertEquals(activity.getString(R.string.user_help_dialog_title), title());
        JSONArray visits = TestApp.post("foot_print/get_foot_prints/", target.getString("user_token"), "{}").getJSONArray("list");
        assertEquals(me.id.longValue(), visits.getJSONObject(0).getJSONObject("User").getLong("id"));

        video.performClick();
        ok();
        TestApp.until(() -> "リクエスト済み".contentEquals(video.getText()));
        assertFalse(video.isEnabled());
        assertEquals(activity.getString(R.string.dialog_call_phone_request_complete_message), message());
        assertEquals(9, messagesOf(target).getJSONObject(0).getInt("type"));
        TestApp.until(() -> server.records.get("push") != null && pushTo(server, id(target)));
    }

    private static boolean pushTo(ApiServer server, long to) {
        List<Map<String, Object>> pushes = server.records.get("push");
        return Long.valueOf(to).equals(pushes.get(pushes.size() - 1).get("to_id"));
    }

    @Test
    public void winkOpensChatAndMenuReportsAndBlocks() throws Exception {
        ApiServer server = TestApp.server();
        TestApp.signIn("ウインク", 1);
        JSONObject target = partner("お相手", 2, true, true);
        UserActivity activity = open(target);

        activity.findViewById(R.id.favoriteBtn).performClick();
        TestApp.until(() -> activity.getString(R.string.user_sent_message).equals(message()));
        assertFalse(activity.findViewById(R.id.favoriteBtn).isEnabled());
        assertEquals(2, messagesOf(target).getJSONObject(0).getInt("type"));
        ok();
        assertEquals(".ui.activity.mail.MailDetailActivity", next(activity));

        activity.onClickMailBtn(null);
        assertEquals(".ui.activity.mail.MailDetailActivity", next(activity));
        activity.onClickBoardHistory(null);
        assertEquals(".ui.activity.BoardMessageHistoryActivity", next(activity));

        activity.findViewById(R.id.menuBtn).performClick();
        shadowOf(dialog()).clickOnItem(1);
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.editText)).setText("迷惑行為");
        report.findViewById(R.id.okBtn).performClick();
        TestApp.until(() -> activity.getString(R.string.user_report_alert_success).equals(message()));
        List<Map<String, Object>> reports = server.records.get("report");
        assertEquals("迷惑行為", reports.get(reports.size() - 1).get("message"));
        assertEquals(id(target), reports.get(reports.size() - 1).get("id"));

        activity.findViewById(R.id.menuBtn).performClick();
        shadowOf(dialog()).clickOnItem(0);
        ok();
        TestApp.until(() -> activity.getString(R.string.user_block_alert_success).equals(title()));
        String found = TestApp.post("user/search_users/", new UserSession().getToken(), "{\"gendertype\":2}").toString();
        assertFalse(found.contains("\"id\":" + id(target) + ","));
    }

    private static UserActivity open(JSONObject target) throws Exception {
        return TestApp.launch(UserActivity.class, UserActivity.createIntent(
                RuntimeEnvironment.getApplication(), User.fromJson(target.getJSONObject("user"))));
    }

    private static String label(UserActivity activity, int id) {
        Button button = (Button) activity.findViewById(id);
        return button.getText() + (button.isEnabled() ? "" : "(off)");
    }

    @Test
    public void callButtonsFollowWhoViewsWhom() throws Exception {
        TestApp.signIn("無課金", 1);
        JSONObject old = partner("旧端末", 2, null, null);
        UserActivity unpaid = open(old);
        assertEquals("通話する", label(unpaid, R.id.callPhoneBtn));
        assertEquals("ビデオ通話する", label(unpaid, R.id.videoCallBtn));

        prefs().edit().putBoolean("is_purchased", true).commit();
        UserActivity paid = open(old);
        TestApp.until(() -> label(paid, R.id.callPhoneBtn).equals("通話非対応(off)"));
        assertEquals("ビデオ通話非対応(off)", label(paid, R.id.videoCallBtn));
        paid.onClickCallPhoneBtn(null);
        assertEquals(null, shadowOf(paid).getNextStartedActivity());

        TestApp.signIn("女性", 2);
        UserActivity same = open(old);
        assertEquals(View.GONE, same.findViewById(R.id.footer_area).getVisibility());
        assertEquals(View.GONE, same.findViewById(R.id.favoriteBtn).getVisibility());
    }

    @Test
    public void missingUserFailedWinkAndLoggedOutViewer() throws Exception {
        User me = TestApp.signIn("拒否された", 1);
        UserActivity missing = TestApp.launch(UserActivity.class, new Intent().putExtra("id", 987654321L));
        TestApp.until(() -> showing(missing.getString(R.string.dialog_common_message_network_err)));
        ok();
        assertTrue(missing.isFinishing());

        JSONObject target = partner("拒否", 2, true, true);
        TestApp.post("user/block/", target.getString("user_token"), "{\"blockid\":" + me.id + "}");
        UserActivity blocked = open(target);
        blocked.findViewById(R.id.favoriteBtn).performClick();
        TestApp.until(() -> blocked.getString(R.string.user_wink_alert_failure).equals(message()));
        assertTrue(blocked.findViewById(R.id.favoriteBtn).isEnabled());

        new UserSession().clearToken();
        JSONObject other = partner("未登録から", 2, true, true);
        UserActivity visitor = open(other);
        visitor.findViewById(R.id.favoriteBtn).performClick();
        assertEquals(".ui.activity.RegisterActivity", next(visitor));
        TestApp.settle(300);
        assertEquals(0, TestApp.post("foot_print/get_foot_prints/", other.getString("user_token"), "{}").getJSONArray("list").length());
        assertEquals(0, messagesOf(other).length());
    }
}
