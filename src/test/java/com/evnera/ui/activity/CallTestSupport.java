package com.evnera.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.AdPoller;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Two accounts on one device for the call tests: the session is switched between them. */
public final class CallTestSupport {
    public final String token;
    public final User user;

    private CallTestSupport(String token, User user) {
        this.token = token;
        this.user = user;
    }

    /** A new account on the server that allows the given call kinds. */
    public static CallTestSupport account(String name, int gender, boolean voice, boolean video) throws Exception {
        JSONObject created = TestApp.createUser(name, gender);
        String token = created.getString("user_token");
        TestApp.post("call_phone/update_user_permit", token, "{\"permit\":\"" + (voice ? 1 : 0) + "\",\"type\":\"1\"}");
        TestApp.post("call_phone/update_user_permit", token, "{\"permit\":\"" + (video ? 1 : 0) + "\",\"type\":\"2\"}");
        return new CallTestSupport(token, User.fromJson(TestApp.post("user/show", token, "{}")));
    }

    /** Makes this account the one signed in on the device, with its permits saved as the options screen does. */
    public CallTestSupport signIn() {
        new UserSession().saveToken(token);
        UserSession.setCurrentUser(user);
        prefs().edit().putBoolean("is_call_phone_permit", user.callPhonePermit)
                .putBoolean("is_video_call_permit", user.videoCallPermit).apply();
        return this;
    }

    /** The intent CallDialogHelper starts for an outgoing call to this account. */
    Intent callIntent(Class<? extends Activity> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("user_info", user);
        intent.putExtra("profile_image", user.image);
        intent.putExtra("is_received", false);
        return intent;
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
    }

    /**
     * The signed-in account's poller, as its own app start runs it (target 0: caller-info mode),
     * until its listener opens the incoming call screen.
     */
    static Intent pollIncoming() {
        AdPoller.getInstance().stop();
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

    /**
     * Starts the call poller as a fresh app start does. The poller is a process-wide singleton, and
     * Robolectric empties the main looper between tests, which ends the loop an earlier test began.
     */
    static void restartPoller() throws Exception {
        Field field = AdPoller.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(AdPoller.getInstance());
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        field.set(AdPoller.getInstance(), null);
        AdPoller.getInstance().start();
    }

    /** Places a call from this account's own device (no screen, no peer); returns the call id. */
    long callFromOtherDevice(CallTestSupport to, int type) throws Exception {
        return TestApp.post("call_phone/call_phone", token, "{\"to_id\":\"" + to.user.id + "\",\"type\":\"" + type + "\"}").getLong("id");
    }

    /** Opens a call screen and waits until its peer is open (the loading spinner gone). */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        final T activity = TestApp.launch(screen, intent);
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
        TestApp.settle(100);
    }

    /** The call's status as the other device's poll would see it. */
    int status(long callId) throws Exception {
        return TestApp.post("call_phone/get_call_phone_status", token, "{\"call_phone_id\":\"" + callId + "\"}").getInt("status");
    }

    /**
     * Takes the call on this account's own device with the peer library alone (no screen): the
     * caller info, a peer under the call's id, and a call to the caller's peer, as the app does.
     */
    Peer answerOnOtherDevice(CallTestSupport caller) throws Exception {
        JSONObject info = TestApp.post("call_phone/get_caller_info", token, "{}");
        PeerOption option = new PeerOption();
        option.key = AesCipher.decryptAes(info.getString("zenlevik_api_key"), AesCipher.key);
        Peer peer = new Peer(RuntimeEnvironment.getApplication(), info.getLong("id") + "_" + user.id, option);
        MediaConstraints voice = new MediaConstraints();
        voice.videoFlag = false;
        peer.call(info.getLong("id") + "_" + caller.user.id, peer.getUserMedia(voice));
        TestApp.settle(200);
        return peer;
    }

    /** Lets the status poller run one round (every 5 s). */
    static void nextPoll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestApp.settle(400);
    }

    /** The showing alert dialog of the given screen with the given title, or null. */
    public static AlertDialog dialog(Activity owner, int title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && d instanceof AlertDialog && c == owner
                    && owner.getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Waits for the dialog, then taps one of its buttons. */
    public static AlertDialog tap(final Activity owner, final int title, int button) {
        TestApp.until(() -> dialog(owner, title) != null);
        AlertDialog d = dialog(owner, title);
        d.getButton(button).performClick();
        TestApp.settle(100);
        return d;
    }
}
