/*
 * Tests voice calls between two accounts on one device while the CallPoller singleton runs.
 * CallTestSupport places a call from the caller's screen, lets the callee's poller open the
 * incoming screen, or answers from another device with a Peer. TestApp.nextPoll advances one poll
 * round, so a test decides when each side sees a server change. The tests cover star billing,
 * hang-up, ring-off from either side, and refusals by the server, by purchase state and by star
 * count. They also cover a call whose caller's peer cannot be found.
 */
package com.evnera.ui.activity;

import static com.evnera.ui.activity.ScreenChecks.dialog;
import static com.evnera.ui.activity.ScreenChecks.tap;
import static com.evnera.ui.activity.ScreenChecks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.CallPoller;
import com.evnera.data.model.CallInfo;
import com.evnera.data.type.CallPhoneType;
import com.evnera.db2.CallHistoryStore;
import com.evnera.db2.MessageDao;
import com.evnera.model.message2.Message;

import io.zenlevik.Peer.Peer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/**
 * Voice calls between two accounts on one device: the caller's screen asks the server for a call,
 * the callee's poller finds it and opens the call screen, and both peers meet in the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPhoneActivityTest {
    /**
     * Starts the server and restarts the shared CallPoller through its start method before each
     * test, so every test polls with a running poller.
     */
    @Before
    public void startPoller() throws Exception {
        TestApp.server();
        TestApp.restartPoller(CallPoller.class, CallPoller.getInstance(), CallPoller.getInstance()::start);
    }

    @Test
    public void voiceCallIsPlacedAnsweredBilledEndedAndReported() throws Exception {
        CallTestSupport caller = CallTestSupport.account("発信者", 1, true, false).signIn();
        CallTestSupport callee = CallTestSupport.account("着信者", 2, true, false);
        MessageDao chat = new MessageDao(RuntimeEnvironment.getApplication());
        // Stores a chat message from the callee before the call. The end of the test checks that
        // it is still first and has unRead false.
        chat.insertMessage(new Message(System.nanoTime(), callee.user.id, caller.user.id, 1, "電話していい？", true, false, new Date()));
        // The returned list holds the caller's screen at index 0 and the callee's at index 1.
        List<CallPhoneActivity> screens = caller.call(callee, CallPhoneActivity.class);
        final CallPhoneActivity outgoing = screens.get(0);
        final CallPhoneActivity incoming = screens.get(1);
        assertEquals("発信者", text(incoming, R.id.activity_call_phone_user_name));

        // Connected on both sides; the first report (second 1) charges the male caller 2 stars.
        final TextView stars = outgoing.findViewById(R.id.activity_call_phone_star_num);
        // Waits until the star label is visible and reads 8 left. The server's count for the
        // caller, read next, must match it.
        TestApp.until(() -> stars.getVisibility() == View.VISIBLE && stars.getText().toString().equals("残り★8"));
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.activity_call_phone_mic_button_area).getVisibility());
        assertEquals(8, TestApp.post("user/show", caller.token, "{}").getInt("star_num"));

        View mic = outgoing.findViewById(R.id.activity_call_phone_mic_button);
        // Each button is one click: the mic becomes selected, and the speaker click turns
        // speakerphone on in the AudioManager.
        mic.performClick();
        assertTrue(mic.isSelected());
        outgoing.findViewById(R.id.activity_call_phone_speaker_button).performClick();
        assertTrue(((AudioManager) outgoing.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // Hang up (confirmed) ends both sides with their result dialogs and history rows.
        outgoing.findViewById(R.id.activity_call_phone_hang_up_button).performClick();
        tap(outgoing, R.string.dialog_call_phone_end_confirm_title, DialogInterface.BUTTON_POSITIVE);
        TestApp.until(() -> dialog(incoming, R.string.dialog_call_phone_result_title) != null);
        // tap returns the dialog it pressed. Its message must start with a 00:0 call time, so the
        // call lasted under ten seconds.
        AlertDialog result = tap(outgoing, R.string.dialog_call_phone_result_title, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(result).getMessage().toString().startsWith("通話時間 00:0"));
        // Both accounts share the one device store, so rows exist for both user ids.
        assertTrue(new CallHistoryStore(outgoing).hasCallHistory(callee.user.id, CallPhoneType.CALL_PHONE_TYPE_VOICE));
        assertTrue(new CallHistoryStore(outgoing).hasCallHistory(caller.user.id, CallPhoneType.CALL_PHONE_TYPE_VOICE));

        // A problem report goes out with the call id.
        AlertDialog report = dialog(outgoing, R.string.dialog_call_phone_bug_report_title);
        ((EditText) report.findViewById(R.id.edit_board_message)).setText("声が途切れた");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(outgoing, R.string.dialog_call_phone_result_bug_report_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(outgoing.isFinishing());
        // The partner's message from before the call is still in the chat, now read.
        List<Message> kept = chat.getMessages(callee.user.id);
        assertEquals("電話していい？", kept.get(0).text);
        assertFalse(kept.get(0).unRead);
        // TestApp.last("call_report") holds the last report request. Its call_phone_id must be the
        // id of the CallInfo the incoming screen was opened with.
        assertEquals("声が途切れた", TestApp.last("call_report").get("report"));
        assertEquals(((CallInfo) incoming.getIntent().getSerializableExtra("caller_info")).id, TestApp.last("call_report").get("call_phone_id"));
    }

    /**
     * The caller's in-memory star count is 2. The call is answered by a Peer on another device,
     * and the test waits for the result dialog showing 29 seconds and -2.
     */
    @Test
    public void aManWhoseStarsRunOutIsCutOffBeforeTheNextCharge() throws Exception {
        CallTestSupport caller = CallTestSupport.account("発信者", 1, true, false).signIn();
        CallTestSupport callee = CallTestSupport.account("着信者", 2, true, false);
        for (int i = 0; i < 8; i++) {
            TestApp.send(caller.token, callee.user.id, "やあ");
        }
        caller.user.starNum = 2;
        CallPhoneActivity outgoing = CallTestSupport.open(CallPhoneActivity.class, callee.callIntent(CallPhoneActivity.class));
        Peer other = callee.answerOnOtherDevice(caller);

        // Second 1 takes his last 2 stars; at second 29 the call ends, before second 30 would charge.
        for (int i = 0; i < 80 && dialog(outgoing, R.string.dialog_call_phone_result_title) == null; i++) {
            TestApp.settle(500);
        }
        AlertDialog result = dialog(outgoing, R.string.dialog_call_phone_result_title);
        assertEquals("通話時間 00:29\nスター：-2", shadowOf(result).getMessage().toString());
        assertEquals(0, TestApp.post("user/show", caller.token, "{}").getInt("star_num"));
        // Destroys the other device's peer so it does not outlive the test.
        other.destroy();
    }

    /**
     * Either side hanging up on the server must end the other side, but only at that side's next
     * poll round.
     */
    @Test
    public void ringOffEndsTheWaitingSide() throws Exception {
        CallTestSupport caller = CallTestSupport.account("発信者", 1, true, false).signIn();
        CallTestSupport callee = CallTestSupport.account("着信者", 2, true, false);

        // The callee's device rings off: the caller's status poll sees it and shows "no answer".
        CallPhoneActivity outgoing = CallTestSupport.open(CallPhoneActivity.class, callee.callIntent(CallPhoneActivity.class));
        // The server gives the callee the pending call's id, which is then used for the callee's
        // hang-up.
        long id = TestApp.post("call_phone/get_caller_info", callee.token, "{}").getLong("id");
        TestApp.post("call_phone/hang_up", callee.token, "{\"call_phone_id\":\"" + id + "\"}");
        TestApp.nextPoll();
        tap(outgoing, R.string.dialog_call_phone_timeout_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(outgoing.isFinishing());

        // The caller's device gives up: the ringing callee's screen closes at its next poll.
        id = caller.callFromOtherDevice(callee, 1);
        callee.signIn();
        // A poll round that finds no one listening yet waits for the next round.
        Field listening = CallPoller.class.getDeclaredField("resultListener");
        listening.setAccessible(true);
        CallPoller.ResultListener opener = (CallPoller.ResultListener) listening.get(CallPoller.getInstance());
        CallPoller.getInstance().stop();
        CallPoller.getInstance().setResultListener(null);
        TestApp.nextPoll();
        CallPoller.getInstance().setResultListener(opener);
        CallPhoneActivity incoming = CallTestSupport.open(CallPhoneActivity.class, CallTestSupport.pollIncoming());
        TestApp.post("call_phone/hang_up", caller.token, "{\"call_phone_id\":\"" + id + "\"}");
        // Right after the server hang-up the ringing screen is still open; only the next poll
        // round finishes it.
        assertFalse(incoming.isFinishing());
        TestApp.nextPoll();
        assertTrue(incoming.isFinishing());
    }

    /**
     * Covers four calls that end. The server refuses one. An unpaid callee gets the store. A
     * callee with 1 star gets the shortage dialog. An accepted call whose caller peer is never
     * found gets the error dialog.
     */
    @Test
    public void refusedUnpaidAndUnreachableCallsEnd() throws Exception {
        CallTestSupport caller = CallTestSupport.account("発信者", 1, true, false).signIn();
        CallTestSupport voiceOff = CallTestSupport.account("着信者", 2, false, false);
        CallTestSupport man = CallTestSupport.account("着信者", 1, true, false);

        // The server refuses a call to a user who takes no voice calls.
        CallPhoneActivity refused = TestApp.launch(CallPhoneActivity.class, voiceOff.callIntent(CallPhoneActivity.class));
        tap(refused, R.string.dialog_call_phone_error_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(refused.isFinishing());

        // A man takes a call only after a purchase and with 2 stars; else the call is closed.
        long id = caller.callFromOtherDevice(man, 1);
        man.signIn();
        CallPhoneActivity unpaid = CallTestSupport.open(CallPhoneActivity.class, CallTestSupport.pollIncoming());
        CallTestSupport.receive(unpaid);
        tap(unpaid, R.string.dialog_call_phone_star_purchase_title, DialogInterface.BUTTON_POSITIVE);
        assertEquals(StoreActivity.class.getName(), shadowOf(unpaid).getNextStartedActivity().getComponent().getClassName());
        // Waits until the server reports status 3 for the refused call, the same status the
        // lost-peer case ends with.
        TestApp.until(() -> caller.status(id) == 3);

        TestApp.prefs().edit().putBoolean("is_purchased", true).apply();
        // Again only the in-memory count changes: with 1 star the shortage dialog closes the
        // screen, and with 2 the call is accepted.
        man.user.starNum = 1;
        caller.callFromOtherDevice(man, 1);
        CallPhoneActivity poor = CallTestSupport.open(CallPhoneActivity.class, CallTestSupport.pollIncoming());
        CallTestSupport.receive(poor);
        tap(poor, R.string.dialog_call_phone_shortage_star_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(poor.isFinishing());

        // Accepted, but the caller's peer is gone: four look-ups 2 s apart, then the call ends.
        man.user.starNum = 2;
        long lost = caller.callFromOtherDevice(man, 1);
        CallPhoneActivity alone = CallTestSupport.open(CallPhoneActivity.class, CallTestSupport.pollIncoming());
        CallTestSupport.receive(alone);
        // Three rounds: each checks that no error dialog is shown yet, then moves the main looper
        // clock 2 s ahead. The error may therefore appear only after 6 s.
        for (int i = 0; i < 3; i++) {
            assertNull(dialog(alone, R.string.dialog_call_phone_error_title));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            TestApp.settle(100);
        }
        tap(alone, R.string.dialog_call_phone_error_title, DialogInterface.BUTTON_POSITIVE);
        TestApp.until(() -> caller.status(lost) == 3);
    }
}
