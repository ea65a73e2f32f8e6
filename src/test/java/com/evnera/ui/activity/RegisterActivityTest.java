/*
 * Exercises the registration screen's three paths against the test server: creating an account
 * through a chain of dialogs, restoring the account tied to the device's advertising id, and
 * taking over an account by nickname and key. setUp gives every test a unique advertising id and
 * clears the stored token and the current user, so each launch starts unregistered. Dialog views
 * are found by polling the shown dialogs for a view id rather than by dialog class. Each success
 * path ends by checking that the activity finished with RESULT_OK and a "RegistActivityKey" value
 * naming the path taken.
 */
package com.evnera.ui.activity;

import static com.evnera.ui.activity.ScreenChecks.alertTitled;
import static com.evnera.ui.activity.ScreenChecks.message;
import static com.evnera.ui.activity.ScreenChecks.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.UserSession;
import com.evnera.data.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** Registration, restore by advertising id and takeover by nickname and key. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Handle on the test server, needed to ban an advertising id before the screen asks about it.
     */
    private ApiServer server;
    private String idfa;

    @Before
    public void setUp() {
        server = TestApp.server();
        // nanoTime keeps the id unique, so no account created by an earlier test can be restored
        // by accident.
        idfa = "register-" + System.nanoTime();
        TestApp.setAdvertisingId(idfa);
        new UserSession().clearToken();
        UserSession.setCurrentUser(null);
        // Prefectures must be loaded before the form can show its default area and the area
        // confirmation.
        TestApp.loadPrefectures();
    }

    /** The view of the topmost showing dialog that has this id, once there is one. */
    private static View inDialog(final int id) {
        // A one-element array lets the lambda store its match; later dialogs in the shown list
        // override earlier ones, so the last showing dialog that holds the id wins.
        final View[] found = new View[1];
        TestApp.until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(id) != null) found[0] = d.findViewById(id);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(int id) {
        return ScreenChecks.text(inDialog(id));
    }

    /**
     * A success path must both finish the screen and return RESULT_OK with the given key under
     * "RegistActivityKey".
     */
    private static void assertFinishedWith(Activity activity, String key) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(key, shadowOf(activity).getResultIntent().getStringExtra("RegistActivityKey"));
    }

    @Test
    public void registersWithInvitationCodeAndShowsTheKey() throws Exception {
        JSONObject inviter = TestApp.createUser("招待者", 2);
        String code = TestApp.post("user/get_invitation_code", inviter.getString("user_token"), "{}").getString("invitation_code");
        RegisterActivity activity = TestApp.launch(RegisterActivity.class, null);
        ((EditText) activity.findViewById(R.id.register_nickname)).setText("たろう");
        activity.findViewById(R.id.register_gender_male).performClick();

        // Positive opens the confirmation dialog; the agreement link opens another dialog, which
        // is closed before confirming.
        activity.findViewById(R.id.register_positive_button).performClick();
        assertEquals("たろう", text(R.id.register_confirm_nickname));
        inDialog(R.id.register_confirm_agreement).performClick();
        inDialog(R.id.closeBtn).performClick();
        inDialog(R.id.register_confirm_positive_button).performClick();
        // Waiting for a dialog with a title marks the point where registration has gone through
        // and the next prompt is up.
        inDialog(R.id.title);
        inDialog(R.id.positive_button).performClick();
        ((EditText) inDialog(R.id.invitationCodeEditText)).setText(code);
        inDialog(R.id.positive_button).performClick();
        tap(alertTitled(activity.getString(R.string.dialog_invitation_code_success_title)), DialogInterface.BUTTON_POSITIVE);
        String key = new UserSession().getToken();
        // The key is shown as groups of three, three and the rest, so "123456789" would read "123
        // 456 789".
        assertEquals(key.substring(0, 3) + " " + key.substring(3, 6) + " " + key.substring(6), text(R.id.token));
        inDialog(R.id.positive_button).performClick();

        assertFinishedWith(activity, "SuccessUserCreate");
        User user = UserSession.getCurrentUser();
        assertEquals("たろう", user.username);
        // The male button maps to genderType 1.
        assertEquals(Integer.valueOf(1), user.genderType);
        // the invitee reward was credited on the server
        assertEquals(20, TestApp.mine().getInt("star_num"));
    }

    @Test
    public void emptyFormRegistersDefaultsAndPickedBirthday() throws Exception {
        RegisterActivity activity = TestApp.launch(RegisterActivity.class, null);
        activity.findViewById(R.id.register_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March: the form shows 2000/3/5 and the
        // server stores 2000-03-05.
        picker.updateDate(2000, 2, 5);
        tap(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2000/3/5", ScreenChecks.text(activity, R.id.register_birthday));

        // With nothing filled in, the defaults are ななし, 女性 (genderType 2) and the first area of
        // 東京都, saved as prefecture id 13.
        activity.findViewById(R.id.register_positive_button).performClick();
        assertEquals("ななし", text(R.id.register_confirm_nickname));
        assertEquals("女性", text(R.id.register_confirm_gender));
        assertEquals("2000年 3月 5日", text(R.id.register_confirm_birthday));
        assertTrue(text(R.id.register_confirm_area).startsWith("東京都,"));
        inDialog(R.id.register_confirm_positive_button).performClick();
        // Reading the current user only after the titled dialog appears ensures the account has
        // been created.
        inDialog(R.id.title);

        User user = UserSession.getCurrentUser();
        assertEquals("ななし", user.username);
        assertEquals(Integer.valueOf(2), user.genderType);
        assertEquals(Long.valueOf(13), user.prefectureId);
        assertEquals("2000-03-05", TestApp.mine().getString("birthday"));
    }

    @Test
    public void bannedAccountsAdvertisingIdIsRefusedAndClosed() throws Exception {
        // The advertising id of an existing account is banned on the server and then reported by
        // the device, so registering brings up the ban alert.
        String banned = TestApp.createUser("違反者", 1).getString("idfa");
        server.ban(banned);
        TestApp.setAdvertisingId(banned);
        RegisterActivity activity = TestApp.launch(RegisterActivity.class, null);

        activity.findViewById(R.id.register_positive_button).performClick();
        tap(alertTitled(activity.getString(R.string.register_top_ban_dialog_title)), DialogInterface.BUTTON_POSITIVE);

        // Confirming the ban alert closes the screen without storing any token.
        assertTrue(activity.isFinishing());
        assertFalse(new UserSession().hasToken());
    }

    @Test
    public void knownAdvertisingIdRestoresItsAccount() throws Exception {
        JSONObject existing = TestApp.createUser("復元さん", 1);
        TestApp.setAdvertisingId(existing.getString("idfa"));
        RegisterActivity activity = TestApp.launch(RegisterActivity.class, null);

        // A known advertising id skips the form: the success dialog restores that account's token
        // and user.
        activity.findViewById(R.id.register_positive_button).performClick();
        inDialog(R.id.register_idfa_success_positive_button).performClick();

        assertFinishedWith(activity, "SuccessRestoreIdfaAccount");
        assertEquals(existing.getString("user_token"), new UserSession().getToken());
        assertEquals("復元さん", UserSession.getCurrentUser().username);
    }

    @Test
    public void takeoverWithNicknameAndKey() throws Exception {
        JSONObject existing = TestApp.createUser("引継ぎさん", 2);
        RegisterActivity activity = TestApp.launch(RegisterActivity.class, null);

        // The negative button opens the takeover dialog, where the nickname and the account's
        // token serve as the key.
        activity.findViewById(R.id.register_negative_button).performClick();
        ((EditText) inDialog(R.id.register_takeover_nickname)).setText("引継ぎさん");
        ((EditText) inDialog(R.id.register_takeover_key)).setText(existing.getString("user_token"));
        inDialog(R.id.register_takeover_positive_button).performClick();
        assertEquals(activity.getString(R.string.register_takeover_acoount_alert_title_success), text(R.id.title));
        inDialog(R.id.positive_button).performClick();

        assertFinishedWith(activity, "SuccessRestoreExistAccount");
        assertEquals(existing.getString("user_token"), new UserSession().getToken());
    }

    @Test
    public void takeoverRefusesMalformedAndUnknownKeys() throws Exception {
        JSONObject existing = TestApp.createUser("別人", 2);
        RegisterActivity activity = TestApp.launch(RegisterActivity.class, null);
        activity.findViewById(R.id.register_negative_button).performClick();
        ((EditText) inDialog(R.id.register_takeover_nickname)).setText("別人");
        View submit = inDialog(R.id.register_takeover_positive_button);
        EditText key = (EditText) inDialog(R.id.register_takeover_key);

        // A key containing a letter is refused with the format message, shown in the latest alert.
        key.setText("12345678a");
        submit.performClick();
        assertEquals(activity.getString(R.string.register_takeover_account_alert_message_err_key_format),
                message());

        // The wrong key is nine digits and is chosen to differ from the real token, so the lookup
        // must fail with the not-found alert.
        String wrong = existing.getString("user_token").equals("999999999") ? "999999998" : "999999999";
        key.setText(wrong);
        submit.performClick();
        alertTitled(activity.getString(R.string.register_takeover_acoount_alert_title_not_found));

        // Neither refusal closes the screen or stores a token.
        assertFalse(activity.isFinishing());
        assertFalse(new UserSession().hasToken());
    }
}
