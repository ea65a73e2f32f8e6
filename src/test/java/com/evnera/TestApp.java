package com.evnera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evnera.ads.UserSession;
import com.evnera.data.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import server.ApiServer;

/** Shared by the tests and the start: the backend replacement, waiting on the app, and sign-up. */
public final class TestApp {
    private static ApiServer server;
    private static final AtomicInteger SEQ = new AtomicInteger();

    private TestApp() {
    }

    /** Starts the backend replacement once per class loader and points the app's setting at it. */
    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        System.setProperty("evnera.api.url", server.url());
        return server;
    }

    /** Runs the main looper (and lets background loaders finish) until the condition holds. */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets pending background work and posts run for a short while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Posts to the backend as another device would; returns the answer. */
    public static JSONObject post(String path, String token, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server().url() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-StarBeeToken", token == null ? "" : token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                String body = s.hasNext() ? s.next() : "";
                return body.startsWith("[") ? new JSONObject().put("list", new org.json.JSONArray(body)) : new JSONObject(body);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers a new user on the backend; returns {token, user}. */
    public static JSONObject createUser(String name, int gender) {
        try {
            String idfa = "test-idfa-" + SEQ.incrementAndGet() + "-" + System.nanoTime();
            JsonObject p = new JsonObject();
            p.addProperty("name", name);
            p.addProperty("idfa", idfa);
            p.addProperty("country_id", "1");
            p.addProperty("prefecture_id", "13");
            p.addProperty("area_id", "1301");
            p.addProperty("gender_type", String.valueOf(gender));
            p.addProperty("birthday", "1990-04-01");
            JSONObject answer = post("user/create/", null, new Gson().toJson(p));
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
            User user = User.fromJson(created.getJSONObject("user"));
            UserSession session = new UserSession();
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
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        T activity = controller.setup().get();
        settle(300);
        return activity;
    }
}
