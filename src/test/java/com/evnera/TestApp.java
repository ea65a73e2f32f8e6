/*
 * Test helpers built around one local ApiServer per class loader. server() starts it and sets the
 * "evnera.api.url" system property to its URL. The other helpers either talk HTTP to that server
 * as other devices would, or drive the Robolectric main looper until the app has done its work.
 * Users get unique device ids, are signed in by writing their token and User into UserSession, and
 * are checked through the server's records and the filters over them. Settings go straight into
 * the app's private preferences file. Almost every helper wraps checked exceptions in
 * RuntimeException, so the cause stays attached to a failing test.
 */
package com.evnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.evnera.a.loader.PrefectureLoader;
import com.evnera.ads.UserSession;
import com.evnera.data.model.User;
import com.evnera.util.app.PrefectureStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import server.ApiServer;

/** Shared by the tests and the start: the backend replacement and what it records, waiting on the app, sign-up, the app's settings. */
public final class TestApp {
    /**
     * Created on the first server() call and kept for the lifetime of the class loader; nothing
     * here stops it.
     */
    private static ApiServer server;
    private static final AtomicInteger SEQ = new AtomicInteger();

    private TestApp() {
    }

    /** Starts the backend replacement once per class loader and points the app's setting at it. */
    public static synchronized ApiServer server() {
        // The synchronized method makes concurrent first callers share one server.
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Set on every call, not only the first, so a later call restores the property if anything
        // overwrote it.
        System.setProperty("evnera.api.url", server.url());
        return server;
    }

    /** Runs the main looper (and lets background loaders finish) until the condition holds. */
    public static void until(Callable<Boolean> condition) {
        // The 15-second limit is wall time, counted from entry, not from the looper's clock.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // idle() runs every task already due on the main looper, so posts from background
                // threads that finished since the last pass are handled before the check.
                shadowOf(Looper.getMainLooper()).idle();
                // A condition that returns null counts as not yet true.
                if (Boolean.TRUE.equals(condition.call())) return;
                // fail throws AssertionError, an Error, so the catch below lets it through
                // unwrapped.
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                // The 20 ms pause gives background threads time to run between passes.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupt during the sleep, ends the wait at
            // once.
            throw new RuntimeException(e);
        }
    }

    /** Lets pending background work and posts run for a short while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Unlike until, this always spends the whole time; settle(0) does nothing.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without failing the test.
                return;
            }
        }
    }

    /** Posts to the backend as another device would; returns the answer. */
    public static JSONObject post(String path, String token, String json) {
        try {
            // path is appended to the server's URL as it is, so callers pass it without a leading
            // slash. Calling server() here also starts the server if needed.
            HttpURLConnection c = (HttpURLConnection) new URL(server().url() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // A null token is sent as an empty header value.
            c.setRequestProperty("X-StarBeeToken", token == null ? "" : token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // The \A delimiter makes next() return the whole body at once. For an error status,
            // getInputStream throws, which ends in the RuntimeException below.
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                String body = s.hasNext() ? s.next() : "";
                // A JSON array body is wrapped as {"list": [...]}, so every answer is a
                // JSONObject. An empty body makes new JSONObject throw.
                return body.startsWith("[") ? new JSONObject().put("list", new org.json.JSONArray(body)) : new JSONObject(body);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers a new user on the backend; returns {token, user}. */
    public static JSONObject createUser(String name, int gender) {
        // Every user made through this overload gets the same fixed prefecture and area ids.
        return createUser(name, gender, 13, 1301);
    }

    /** Registers a new user living in the given area, as another device would; returns {token, user}. */
    public static JSONObject createUser(String name, int gender, long prefecture, long area) {
        try {
            // The counter keeps ids unique within a class loader, and nanoTime keeps them apart
            // across loaders. The first call gives "test-idfa-1-" followed by the current
            // nanoTime.
            String idfa = "test-idfa-" + SEQ.incrementAndGet() + "-" + System.nanoTime();
            JsonObject p = new JsonObject();
            p.addProperty("name", name);
            p.addProperty("idfa", idfa);
            // Ids, gender and birthday are all sent as strings; the birthday uses the "yyyy-MM-dd"
            // form.
            p.addProperty("country_id", "1");
            p.addProperty("prefecture_id", String.valueOf(prefecture));
            p.addProperty("area_id", String.valueOf(area));
            p.addProperty("gender_type", String.valueOf(gender));
            p.addProperty("birthday", "1990-04-01");
            // Posted without a token, because the account does not exist yet.
            JSONObject answer = post("user/create/", null, new Gson().toJson(p));
            // The idfa that was sent is added to the answer; everything else in it is what the
            // server returned.
            answer.put("idfa", idfa);
            return answer;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers a new user and signs the app in as that user, as RegisterActivity does. */
    public static User signIn(String name, int gender) {
        try {
            JSONObject created = createUser(name, gender);
            // Parsed before anything is saved, so a malformed answer leaves the session unchanged.
            User user = user(created);
            UserSession session = new UserSession();
            // The token is read from "user_token"; if the key is missing, this throws before the
            // session changes.
            session.saveToken(created.getString("user_token"));
            session.saveLoginDate();
            UserSession.setCurrentUser(user);
            return user;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches an activity as the system would and lets its first loads finish. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        server();
        // With a null intent, Robolectric builds its default intent for the class.
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        T activity = controller.setup().get();
        // A fixed 300 ms pass; nothing here waits for any particular load to finish.
        settle(300);
        return activity;
    }

    /** A new user on the server whose voice and video permits are as given (true/false, null = never set). */
    public static JSONObject callee(String name, int gender, Boolean voice, Boolean video) {
        JSONObject created = createUser(name, gender);
        // optString gives "" when the answer holds no token, and that empty token is what the
        // permit requests carry.
        permitCalls(created.optString("user_token"), voice, video);
        return created;
    }

    /** Sets a user's voice and video call permits on the server as his options screen does (null = left as it is). */
    public static void permitCalls(String token, Boolean voice, Boolean video) {
        // type 1 is voice and type 2 is video; permit is 1 or 0. A null flag sends no request for
        // that type.
        if (voice != null) post("call_phone/update_user_permit/", token, "{\"type\":1,\"permit\":" + (voice ? 1 : 0) + "}");
        if (video != null) post("call_phone/update_user_permit/", token, "{\"type\":2,\"permit\":" + (video ? 1 : 0) + "}");
    }

    /** The id of a user made by createUser. */
    public static long id(JSONObject created) {
        try {
            // createUser's answer nests the user object under "user".
            return created.getJSONObject("user").getLong("id");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A user made by createUser, as the app reads him. */
    public static User user(JSONObject created) {
        try {
            // Built by User.fromJson from the "user" object; signIn uses this too.
            return User.fromJson(created.getJSONObject("user"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The signed-in user as the server has him now. */
    public static JSONObject mine() {
        // Uses whatever token UserSession holds now, so right after signIn it reads that user.
        return post("user/show/", new UserSession().getToken(), "{}");
    }

    /** Sends a chat message as the given account, from its own device. */
    public static void send(String token, long to, String text) {
        try {
            // to_id is sent as a string, and JSONObject builds the body, so quotes in the text are
            // escaped.
            post("chat/send_message/", token, new JSONObject().put("to_id", String.valueOf(to)).put("message", text).toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The messages the server holds to and from the given account, oldest first. */
    public static JSONArray inbox(String token) {
        try {
            // post wraps the array answer under "list"; any other answer makes getJSONArray throw.
            return post("chat/all_messages/", token, "{\"minimum_messageid\":\"0\"}").getJSONArray("list");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Leaves a footprint on a user's profile as the given account's own device does. */
    public static void visit(String token, long to) {
        // Unlike send, this sends to_id as a JSON number.
        post("foot_print/add_foot_print/", token, "{\"to_id\":" + to + "}");
    }

    /** Uploads a 600 px square as the user's profile image, as his own device would. */
    public static void uploadProfileImage(String token) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded with java.awt ImageIO; a new TYPE_INT_RGB image is all black.
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpURLConnection c = (HttpURLConnection) new URL(server().url() + "images/upload/").openConnection();
        // setDoOutput makes HttpURLConnection send a POST even though no method is set.
        c.setDoOutput(true);
        // The multipart body is written by hand: each part starts with "--XB", and "--XB--" ends
        // the body.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XB");
        c.setRequestProperty("X-StarBeeToken", token);
        try (OutputStream out = c.getOutputStream()) {
            // Two parts in order: is_profile with the value 1, then the PNG in the field named
            // file. The file part has no Content-Type header.
            out.write(("--XB\r\nContent-Disposition: form-data; name=\"is_profile\"\r\n\r\n1\r\n--XB\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            out.write("\r\n--XB--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test; the response body is never read.
        assertEquals(200, c.getResponseCode());
    }

    /** What the server kept of one kind ("report", "call_report", "push", "payment"), oldest first; empty if none. */
    public static List<Map<String, Object>> records(String kind) {
        // The server's own list is returned, not a copy, so it grows as the server records more. A
        // missing kind gives a new empty list that is not connected to the server.
        List<Map<String, Object>> list = server().records.get(kind);
        return list == null ? new ArrayList<Map<String, Object>>() : list;
    }

    /** The newest record of one kind. */
    public static Map<String, Object> last(String kind) {
        List<Map<String, Object>> list = records(kind);
        // With no record of that kind, list.get(-1) throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    /** Pushes the server was asked to send to a user (with the given text, or any). */
    public static int pushesTo(long userId, String text) {
        int count = 0;
        for (Map<String, Object> p : records("push")) {
            // to_id must be a Number, and a null text counts every push to the user. Example:
            // pushes to user 5 with messages "hi", "yo" and "hi" give 2 for "hi" and 3 for null.
            if (((Number) p.get("to_id")).longValue() == userId && (text == null || text.equals(p.get("message")))) count++;
        }
        return count;
    }

    /** The purchase tokens of the payments the server credited to a user. */
    public static List<Object> payments(long userId) {
        List<Object> tokens = new ArrayList<Object>();
        for (Map<String, Object> p : records("payment")) {
            // Tokens come in the order the server recorded the payments; user_id must be a Number.
            if (((Number) p.get("user_id")).longValue() == userId) tokens.add(p.get("purchase_token"));
        }
        return tokens;
    }

    /** Runs a step with the server out of reach. */
    public static void offline(Runnable step) {
        // The property must already be set, as server() does, because restoring a null value in
        // finally would make System.setProperty throw.
        String url = System.getProperty("evnera.api.url");
        // Every request the step makes goes to port 1 on the loopback address instead of the
        // server.
        System.setProperty("evnera.api.url", "http://127.0.0.1:1/api/0.1/");
        try {
            step.run();
        } finally {
            // Restored even when the step throws, so later tests reach the server again.
            System.setProperty("evnera.api.url", url);
        }
    }

    /** The app's own settings. */
    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and "postme_pref" is the same file MailUtil keeps its order
        // setting in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0);
    }

    /** The filter a tab saved last time, under its own keys (prefix "search_act" or "top_act"). */
    public static void filterArea(String prefix, long prefecture, long area) {
        // Each key is the prefix plus a suffix; for example, "top_act" gives
        // "top_act_last_search_prefecture_id". commit() writes synchronously, so the values are
        // stored before this returns.
        prefs().edit().putLong(prefix + "_last_search_prefecture_id", prefecture)
                .putLong(prefix + "_last_search_area_id", area).commit();
    }

    /** The prefectures and areas, as the start leaves them. */
    public static void loadPrefectures() {
        // fetchPrefectures returns its result directly, so the store is filled before this method
        // returns.
        PrefectureStore.setPrefectures(new PrefectureLoader(RuntimeEnvironment.getApplication(), 1L).fetchPrefectures().prefectures);
    }

    /** The device's id, which the Adjust stand-in hands out as the advertising id. */
    public static void setAdvertisingId(String id) {
        // StartApp calls this with "start-device" before launching the first screen.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Starts a poller again as a fresh app start does. Its handler (a static, or a field of its singleton) outlives
     * the main looper, which Robolectric empties between tests: that ends the loop an earlier test began.
     */
    public static void restartPoller(Class<?> type, Object poller, Runnable start) {
        try {
            // getDeclaredField finds only a field declared on type itself, not an inherited one. A
            // missing field ends in RuntimeException.
            Field field = type.getDeclaredField("handler");
            field.setAccessible(true);
            // For a static field, poller may be null, since Field.get ignores the object for
            // static fields; a field that is not a Handler throws ClassCastException.
            Handler handler = (Handler) field.get(poller);
            if (handler != null) {
                // A null token removes every pending callback and message of the old handler.
                handler.removeCallbacksAndMessages(null);
            }
            // Cleared before start runs, so start finds no handler left from an earlier test.
            field.set(poller, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        start.run();
    }

    /** Lets a poller run one round (every 5 s). */
    public static void nextPoll() {
        // idleFor moves the main looper's clock forward 5 seconds and runs each post that falls
        // due on the way, such as the poller's next round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Then 400 ms of real time for the background work that round started and for its posts.
        settle(400);
    }
}
