/*
 * Builds server accounts for the call tests and lets one device act for two of them by swapping
 * the saved token, current user and permit prefs in signIn. A call is set up in a fixed order: the
 * caller's screen opens, the session switches to the callee, and the main looper is pumped until
 * an activity start appears. That incoming screen is accepted, and the caller is signed in again.
 * Other helpers post to the server or use the peer library directly to act as a second device with
 * no screen.
 */
package com.evnera.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.CallPoller;
import com.evnera.ads.UserSession;
import com.evnera.data.model.User;
import com.evnera.ui.dialog.LoadingDialog;
import com.evnera.util.date.AesCipher;

import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Peer;
import io.zenlevik.Peer.PeerOption;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Two accounts on one device for the call tests: the session is switched between them. */
public final class CallTestSupport {
    /**
     * Server auth token for this account; every direct post in these helpers is made with it.
     */
    public final String token;
    public final User user;

    private CallTestSupport(String token, User user) {
        this.token = token;
        this.user = user;
    }

    /** A new account on the server that allows the given call kinds. */
    public static CallTestSupport account(String name, int gender, boolean voice, boolean video) throws Exception {
        // The account is made with TestApp.callee and then read back through user/show, so user
        // carries the server's id and permits.
        String token = TestApp.callee(name, gender, voice, video).getString("user_token");
        return new CallTestSupport(token, User.fromJson(TestApp.post("user/show", token, "{}")));
    }

    /** Makes this account the one signed in on the device, with its permits saved as the options screen does. */
    public CallTestSupport signIn() {
        // All three steps are needed: screens read the saved token for requests, the current user
        // for ids, and the prefs for the permit switches.
        new UserSession().saveToken(token);
        UserSession.setCurrentUser(user);
        TestApp.prefs().edit().putBoolean("is_call_phone_permit", user.callPhonePermit)
                .putBoolean("is_video_call_permit", user.videoCallPermit).apply();
        return this;
    }

    /** The intent CallDialogHelper starts for an outgoing call to this account. */
    Intent callIntent(Class<? extends Activity> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("user_info", user);
        intent.putExtra("profile_image", user.image);
        // is_received is false for the calling side of the screen.
        intent.putExtra("is_received", false);
        return intent;
    }

    /**
     * The signed-in account's poller, as its own app start runs it (target 0: caller-info mode),
     * until its listener opens the incoming call screen.
     */
    static Intent pollIncoming() {
        // The poller is stopped before the loop begins.
        CallPoller.getInstance().stop();
        // Each of up to 20 rounds settles 200 ms and returns any started activity; otherwise it
        // moves the main looper 5 seconds on so timed polls fire, about 100 seconds of looper time
        // before failing.
        for (int i = 0; i < 20; i++) {
            TestApp.settle(200);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        throw new AssertionError("no incoming call");
    }

    /** Places a call from this account's own device (no screen, no peer); returns the call id. */
    long callFromOtherDevice(CallTestSupport to, int type) throws Exception {
        // Both ids go as JSON strings; the id in the response is the new call's id, used by status
        // and the answer helper.
        return TestApp.post("call_phone/call_phone", token, "{\"to_id\":\"" + to.user.id + "\",\"type\":\"" + type + "\"}").getLong("id");
    }

    /** Opens a call screen and waits until its peer is open (the loading spinner gone). */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        final T activity = TestApp.launch(screen, intent);
        // Done once no LoadingDialog is showing; a screen that never shows one passes at once.
        TestApp.until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof LoadingDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        return activity;
    }

    /**
     * The signed-in caller's screen calls the callee, whose device polls and accepts; then the
     * caller is signed in again. Returns the caller's and the callee's screens.
     */
    <T extends Activity> List<T> call(CallTestSupport callee, Class<T> screen) {
        // The caller's screen must be open before the callee signs in, since pollIncoming follows
        // the signed-in account, and the caller signs in last so later steps act for him.
        T outgoing = open(screen, callee.callIntent(screen));
        callee.signIn();
        T incoming = open(screen, pollIncoming());
        receive(incoming);
        signIn();
        return Arrays.asList(outgoing, incoming);
    }

    /** Taps the accept button of a ringing call screen. */
    static void receive(Activity screen) {
        ((ViewGroup) screen.findViewById(R.id.activity_call_phone_receive_call_button_area)).getChildAt(0).performClick();
        // The first child of the button area is taken as the accept button; the settle gives its
        // handlers 100 ms.
        TestApp.settle(100);
    }

    /** The call's status as the other device's poll would see it. */
    int status(long callId) throws Exception {
        // Read with this account's token, so the status is what this side's poll would get.
        return TestApp.post("call_phone/get_call_phone_status", token, "{\"call_phone_id\":\"" + callId + "\"}").getInt("status");
    }

    /**
     * Takes the call on this account's own device with the peer library alone (no screen): the
     * caller info, a peer under the call's id, and a call to the caller's peer, as the app does.
     */
    Peer answerOnOtherDevice(CallTestSupport caller) throws Exception {
        JSONObject info = TestApp.post("call_phone/get_caller_info", token, "{}");
        PeerOption option = new PeerOption();
        // The peer key comes from the caller info and is decrypted with AesCipher.key before the
        // peer is built.
        option.key = AesCipher.decryptAes(info.getString("zenlevik_api_key"), AesCipher.key);
        // Peer ids join the call id and a user id with an underscore, so call 7 and user 3 give
        // "7_3"; this side registers under its own id and calls the caller's.
        Peer peer = new Peer(RuntimeEnvironment.getApplication(), info.getLong("id") + "_" + user.id, option);
        MediaConstraints voice = new MediaConstraints();
        // Audio only: with videoFlag false, the media asked for has no camera track.
        voice.videoFlag = false;
        peer.call(info.getLong("id") + "_" + caller.user.id, peer.getUserMedia(voice));
        TestApp.settle(200);
        return peer;
    }
}
