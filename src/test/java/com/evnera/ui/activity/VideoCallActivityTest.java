/*
 * Runs video calls between two accounts on one device under Robolectric. setUp enables video
 * calling and restarts the call poller; CallTestSupport then creates the accounts, places the call
 * and returns the caller's screen followed by the callee's. The first test goes through a
 * connected call: the video views, the star charge, camera off, camera switch, hang-up with result
 * dialogs, call history and a bug report. The second covers a call the server refuses, one the
 * callee rings off through the server, and one a paying man cannot afford.
 */
package com.evnera.ui.activity;

import static com.evnera.ui.activity.ScreenChecks.dialog;
import static com.evnera.ui.activity.ScreenChecks.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.CallPoller;
import com.evnera.data.type.CallPhoneType;
import com.evnera.db2.CallHistoryStore;
import com.evnera.util.app.CustomApplication;

import io.zenlevik.Peer.Browser.MediaStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SurfaceViewRenderer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Video calls between two accounts on one device, as the voice calls in CallPhoneActivityTest, with
 * the video views, camera off and camera switch.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {
    @Before
    public void startPoller() throws Exception {
        TestApp.server();
        CustomApplication.setVideoCallAvailable(true);
        // Each test gets a freshly started poller through restartPoller.
        TestApp.restartPoller(CallPoller.class, CallPoller.getInstance(), CallPoller.getInstance()::start);
    }

    @Test
    public void videoCallShowsBothPicturesAndEndsOnBothSides() throws Exception {
        CallTestSupport caller = CallTestSupport.account("発信者", 1, false, true).signIn();
        CallTestSupport callee = CallTestSupport.account("着信者", 2, false, true);
        // Index 0 is the caller's screen, index 1 the callee's.
        List<VideoCallActivity> screens = caller.call(callee, VideoCallActivity.class);
        final VideoCallActivity outgoing = screens.get(0);
        final VideoCallActivity incoming = screens.get(1);

        // Connected: both canvases render, and the first report charges the male caller 3 stars.
        final TextView stars = outgoing.findViewById(R.id.activity_call_phone_star_num);
        // The caller starts with 10 stars, so the 3-star charge leaves 7.
        TestApp.until(() -> stars.getText().toString().equals("残り★7"));
        for (VideoCallActivity screen : new VideoCallActivity[] {outgoing, incoming}) {
            assertTrue(((ViewGroup) screen.findViewById(R.id.remoteVideoView)).getChildAt(0) instanceof SurfaceViewRenderer);
            assertTrue(((ViewGroup) screen.findViewById(R.id.localVideoView)).getChildAt(0) instanceof SurfaceViewRenderer);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_video_call_video_area).getVisibility());
        }
        // The caller's audio goes to the speaker during a video call.
        assertTrue(((AudioManager) outgoing.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        outgoing.findViewById(R.id.activity_call_phone_camera_off_button).performClick();
        // Camera off disables local video track 0, read through the private field by
        // localStream().
        assertFalse(localStream(outgoing).getEnableVideoTrack(0));
        View switchCamera = outgoing.findViewById(R.id.activity_call_phone_switch_camera_button);
        switchCamera.performClick();
        // During a switch the button is selected and disabled; 700 ms of main-looper time enables
        // it again.
        assertTrue(switchCamera.isSelected());
        assertFalse(switchCamera.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(switchCamera.isEnabled());

        // The callee hangs up; the caller's side ends too, each with its result and history.
        incoming.findViewById(R.id.activity_call_phone_hang_up_button).performClick();
        // The callee confirms the hang-up and closes its result; the caller's side then shows its
        // own result dialog.
        tap(incoming, R.string.dialog_video_call_end_confirm_title, DialogInterface.BUTTON_POSITIVE);
        tap(incoming, R.string.dialog_video_call_result_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(incoming.isFinishing());
        // Answering the caller's result with the negative button leads to the bug report dialog,
        // and the call is recorded as a video call in history.
        tap(outgoing, R.string.dialog_video_call_result_title, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new CallHistoryStore(outgoing).hasCallHistory(callee.user.id, CallPhoneType.CALL_PHONE_TYPE_VIDEO));

        AlertDialog report = dialog(outgoing, R.string.dialog_call_phone_bug_report_title);
        ((EditText) report.findViewById(R.id.edit_board_message)).setText("映像が止まった");
        // Sending the report and confirming its result closes the caller's screen; the server
        // keeps the typed text.
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(outgoing, R.string.dialog_call_phone_result_bug_report_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(outgoing.isFinishing());
        assertEquals("映像が止まった", TestApp.last("call_report").get("report"));
    }

    @Test
    public void refusedPoorAndRungOffVideoCallsEnd() throws Exception {
        CallTestSupport caller = CallTestSupport.account("発信者", 1, false, true).signIn();
        CallTestSupport voiceOnly = CallTestSupport.account("着信者", 2, true, false);
        CallTestSupport man = CallTestSupport.account("着信者", 1, false, true);

        // The server refuses a video call to a user who takes voice calls only.
        VideoCallActivity refused = TestApp.launch(VideoCallActivity.class, voiceOnly.callIntent(VideoCallActivity.class));
        // The refusal shows an error dialog, and confirming it closes the screen.
        tap(refused, R.string.dialog_video_call_error_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(refused.isFinishing());

        // The callee's device rings off: the caller's status poll shows "no answer".
        VideoCallActivity outgoing = CallTestSupport.open(VideoCallActivity.class, man.callIntent(VideoCallActivity.class));
        long id = TestApp.post("call_phone/get_caller_info", man.token, "{}").getLong("id");
        // The callee hangs up through the server, and nextPoll lets the caller's status poll see
        // it, which brings the timeout dialog.
        TestApp.post("call_phone/hang_up", man.token, "{\"call_phone_id\":\"" + id + "\"}");
        TestApp.nextPoll();
        tap(outgoing, R.string.dialog_call_phone_timeout_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(outgoing.isFinishing());

        // A paying man needs 3 stars to take a video call (2 for voice).
        final long call = caller.callFromOtherDevice(man, 2);
        man.signIn();
        TestApp.prefs().edit().putBoolean("is_purchased", true).apply();
        // Two stars is one short of the 3 a video call needs, so answering leads to the shortage
        // dialog.
        man.user.starNum = 2;
        VideoCallActivity poor = CallTestSupport.open(VideoCallActivity.class, CallTestSupport.pollIncoming());
        CallTestSupport.receive(poor);
        tap(poor, R.string.dialog_video_call_shortage_star_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(poor.isFinishing());
        TestApp.until(() -> caller.status(call) == 3);
    }

    private static MediaStream localStream(VideoCallActivity screen) throws Exception {
        // The field is looked up by name, so renaming it in VideoCallActivity fails here with
        // NoSuchFieldException.
        Field field = VideoCallActivity.class.getDeclaredField("localStream");
        field.setAccessible(true);
        return (MediaStream) field.get(screen);
    }
}
