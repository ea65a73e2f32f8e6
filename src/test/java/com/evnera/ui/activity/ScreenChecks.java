/*
 * Static helpers shared by the screen tests for finding and tapping Robolectric dialogs, reading
 * texts, inspecting started intents and hosting tab screens. Most dialog helpers work on the
 * latest alert dialog that ShadowAlertDialog tracks. dialog(Activity, int) instead searches all
 * shown dialogs for one owned by a given screen. Waiting is left to TestApp.until and
 * TestApp.settle, so asynchronous clicks and loads get to run before the caller checks anything.
 */
package com.evnera.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.evnera.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** What the screen tests read and tap: dialogs, texts, started screens, tab screens and lists. */
public final class ScreenChecks {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ScreenChecks() {
    }

    /** The latest alert dialog. */
    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String title() {
        // With no dialog this returns an empty string, so title checks fail by comparison instead
        // of throwing.
        return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getTitle());
    }

    public static String message() {
        return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** True while the latest dialog is up and shows this message. */
    public static boolean showing(String message) {
        return dialog() != null && dialog().isShowing() && message.equals(message());
    }

    /** The latest alert dialog, once it is up and shows this title. */
    public static AlertDialog alertTitled(String title) {
        TestApp.until(() -> dialog() != null && dialog().isShowing() && title.equals(title()));
        return dialog();
    }

    /** Taps a button of a dialog and lets its click run. */
    public static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The pause lets work the click posted run before the caller asserts.
        TestApp.settle(100);
    }

    /** Taps a button of the latest alert dialog. */
    public static void press(int which) {
        tap(dialog(), which);
    }

    public static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The showing alert dialog of the given screen with the given title, or null. */
    public static AlertDialog dialog(Activity owner, int title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans newest first, so the most recently shown matching dialog is returned.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            // A dialog's context can be a wrapper around the activity, so it is unwrapped until an
            // Activity (or a non-wrapper) is reached and then compared with the owner by identity.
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

    /** Waits for the screen's dialog with this title, then taps one of its buttons. */
    public static AlertDialog tap(final Activity owner, final int title, int button) {
        // The dialog is looked up again after the wait, because the wait does not return the
        // dialog it found.
        TestApp.until(() -> dialog(owner, title) != null);
        AlertDialog d = dialog(owner, title);
        tap(d, button);
        return d;
    }

    public static String text(View view) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) view).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The class (or action and data) of the next screen the activity started. */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give their short class name; implicit ones give the action and data
        // joined by a space. If nothing was started, the intent is null and this throws.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getData();
    }

    /** A tab screen hosted in the tab activity, as its tab starts it. */
    public static <T extends Activity> T inTab(Activity tabs, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type);
        // The parent is set before setup, so the screen already sees the tab activity as its
        // parent while it is created.
        shadowOf(controller.get()).setParent(tabs);
        return controller.setup().get();
    }

    /** Opens a tab screen inside a new tab host after the start's loads, as TopTabActivity's tab does. */
    public static <T extends Activity> T tab(Class<T> type) {
        // Prefectures are loaded before the tab host starts, and the pause lets the screen's
        // start-up loads run.
        TestApp.loadPrefectures();
        T activity = inTab(TestApp.launch(TopTabActivity.class, null), type);
        TestApp.settle(300);
        return activity;
    }

    /** Pulls a list down to refresh it. */
    public static void pull(View swipeLayout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipeLayout, "mListener")).onRefresh();
    }
}
