/*
 * Drives the start screen under Robolectric and checks where it hands over and what it has stored
 * by then. On a new device it saves the server's settings and goes to the tabs. When signed in it
 * first sends a call log left in preferences, then loads the user's profile and image; if that
 * upload fails it stops with an error and keeps the log for a retry. Server status values 1000 and
 * 2000 send it to the maintenance and new-version screens, and the tests check how those screens
 * behave.
 */
package com.evnera.ui.activity;

import static com.evnera.TestApp.prefs;
import static com.evnera.ui.activity.ScreenChecks.dialog;
import static com.evnera.ui.activity.ScreenChecks.message;
import static com.evnera.ui.activity.ScreenChecks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.a.loader.ProfileImageUploadLoader;
import com.evnera.ads.UserSession;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.ItemFinder;
import com.evnera.util.app.PrefectureStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/** The start: server status, leftover call log, prefectures, own profile and image, then the next screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Held so tests can change the status the server reports.
     */
    private ApiServer server;
    @Before
    public void setUp() {
        server = TestApp.server();
        // Clearing the in-memory user makes each start load the profile from the server.
        UserSession.setCurrentUser(null);
    }

    @After
    public void tearDown() {
        // Restores status 1 so a later test does not start in maintenance or update mode.
        server.status = 1;
    }

    /** Launches the start screen and waits until it hands over to the next one. */
    private Intent start() {
        final WelcomeActivity activity = TestApp.launch(WelcomeActivity.class, null);
        // The start screen finishes when it hands over, and the intent it started names the next
        // screen.
        TestApp.until(() -> activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newDeviceGoesToTabsWithServerSettingsSaved() {
        Intent next = start();

        assertEquals(TopTabActivity.class.getName(), next.getComponent().getClassName());
        // Server settings are stored: the video flag in preferences and in the application, both
        // banner messages and the default prefecture.
        assertTrue(prefs().getBoolean("available_video_call", false));
        assertTrue(CustomApplication.isVideoCallAvailable());
        assertEquals("友達を招待してスターをもらおう！", CustomApplication.getInvitationBannerMessage());
        assertEquals("招待コードを登録するとスターがもらえます。", CustomApplication.getInviteeRewardMessage());
        assertEquals("東京都", ItemFinder.findDefaultPrefecture(PrefectureStore.getPrefectures()).name);
    }

    @Test
    public void signedInStartSendsLeftoverCallLogThenLoadsOwnProfileAndImage() throws Exception {
        TestApp.signIn("発信者", 1);
        String callerToken = new UserSession().getToken();
        // Uploads a 40 by 40 image so there is a profile image to load back.
        new ProfileImageUploadLoader(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)).uploadProfileImage();
        JSONObject callee = TestApp.createUser("着信者", 2);
        TestApp.permitCalls(callee.getString("user_token"), true, null);
        long callId = TestApp.post("call_phone/call_phone/", callerToken,
                "{\"to_id\":\"" + TestApp.id(callee) + "\",\"type\":\"1\"}").getLong("id");
        // Leaves a call log behind: the id of a real call and 45 seconds.
        prefs().edit().putLong("temp_call_phone_history_id", callId).putInt("temp_call_phone_history_seconds", 45).commit();

        Intent next = start();

        assertEquals(TopTabActivity.class.getName(), next.getComponent().getClassName());
        // Both keys are removed once the log is sent.
        assertFalse(prefs().contains("temp_call_phone_history_id"));
        assertFalse(prefs().contains("temp_call_phone_history_seconds"));
        // 45 s are two 30 s blocks of 2 stars, charged before the profile was read back
        assertEquals(Integer.valueOf(6), UserSession.getCurrentUser().starNum);
        assertNotNull(UserSession.getCurrentUser().image);
    }

    @Test
    public void failedCallLogUploadStopsWithRetryAndKeepsTheLog() {
        TestApp.signIn("再送者", 1);
        // This id matches no call, so sending the log fails.
        prefs().edit().putLong("temp_call_phone_history_id", 987654321L).putInt("temp_call_phone_history_seconds", 30).commit();

        WelcomeActivity activity = TestApp.launch(WelcomeActivity.class, null);
        TestApp.until(() -> dialog() != null);

        assertEquals(activity.getString(com.evnera.R.string.dialog_common_message_network_err), message());
        assertFalse(activity.isFinishing());
        // The screen stays open and the id is kept, so the log can be sent again.
        assertEquals(987654321L, prefs().getLong("temp_call_phone_history_id", -1));
    }

    @Test
    public void maintenanceAndOutdatedServerStatusOpenTheirScreens() {
        server.status = 1000;
        Intent next = start();
        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
        // Status 1000 leads to maintenance with isFinish set, and its reload button then reads as
        // close and closes the screen.
        assertTrue(next.getBooleanExtra("isFinish", false));
        MaintenanceActivity maintenance = TestApp.launch(MaintenanceActivity.class, next);
        assertEquals(maintenance.getString(R.string.common_close), text(maintenance, R.id.reloadBtn));
        maintenance.findViewById(R.id.reloadBtn).performClick();
        assertTrue(maintenance.isFinishing());

        server.status = 2000;
        next = start();
        // Status 2000 leads to the new-version screen, whose update button opens the market page
        // and whose back button is ignored.
        assertEquals(NewVersionActivity.class.getName(), next.getComponent().getClassName());
        NewVersionActivity update = TestApp.launch(NewVersionActivity.class, next);
        assertEquals("新しいバージョンが公開されています。アップデートしてご利用ください。", text(update, R.id.activity_new_version_text));
        update.findViewById(R.id.updateBtn).performClick();
        Intent market = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.evnera", market.getDataString());
        update.onBackPressed();
        assertFalse(update.isFinishing());
    }
}
