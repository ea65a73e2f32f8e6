package com.evnera.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.evnera.TestApp;
import com.evnera.ads.UserSession;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the screen tests of options, profile, my page, store and the small screens read and tap. */
final class ScreenChecks {
    private ScreenChecks() {
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title() {
        return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getTitle());
    }

    static String message() {
        return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** True while the latest dialog is up and shows this message. */
    static boolean showing(String message) {
        return dialog() != null && dialog().isShowing() && message.equals(message());
    }

    static void click(int which) {
        dialog().getButton(which).performClick();
        TestApp.settle(50);
    }

    static void ok() {
        click(DialogInterface.BUTTON_POSITIVE);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0);
    }

    /** The signed-in user as the server has him now. */
    static JSONObject mine() {
        return TestApp.post("user/show/", new UserSession().getToken(), "{}");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The class (or action and data) of the next screen the activity started. */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getData();
    }
}
