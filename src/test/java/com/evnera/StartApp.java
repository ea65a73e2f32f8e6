/*
 * Walks the app's screen flow in one Robolectric test. It starts the local ApiServer, sets the
 * device id and launches WelcomeActivity. It then repeats, for at most five screens: wait three
 * seconds, save a PNG of the current screen, and build whatever activity that screen asked to
 * start. Robolectric only records startActivity calls, so the test builds each next activity
 * itself from the recorded Intent. The shadows listed in @Config change tab hosting: three empty
 * ones let the framework's own code run, and Children starts and caches tab child activities.
 */
package com.evnera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import com.evnera.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: Robolectric hosts the app as a device would. With the backend replacement running and
 * the app's setting pointed at it, it launches the launcher screen and follows each screen the app
 * opens, saving what each shows under target/screens/. On a phone-sized screen; the tab screen gets its
 * own TabHost and tab children as a device gives them (Robolectric's stand-ins keep both off the screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {StartApp.Tabs.class, StartApp.Host.class, StartApp.Spec.class, StartApp.Children.class})
public class StartApp {
    // An @Implements class with no @Implementation methods replaces Robolectric's own shadow for
    // that class, so calls fall through to the real framework code.
    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivityGroup {
    }

    // Same for TabHost: its real framework methods run.
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    // Same for TabHost.TabSpec; it needs no shadow superclass because nothing is inherited.
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /** Starts a tab's child activity inside its TabActivity, as the device's activity thread does. */
    @Implements(LocalActivityManager.class)
    public static class Children {
        @RealObject
        private LocalActivityManager manager;
        /**
         * Child activities by tab id, kept so that a tab shown again gets the activity and window
         * it got the first time.
         */
        private final Map<String, Activity> started = new HashMap<>();

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            // Only the first request for an id builds an activity; later requests reuse it, even
            // with a different intent.
            if (!started.containsKey(id)) {
                // The class comes from the intent's component, so the intent must name an explicit
                // class; the same intent is handed to the child.
                ActivityController<? extends Activity> child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // The parent is read from the manager's private mParent field, so the child's
                // getParent() returns the hosting activity.
                shadowOf(child.get()).setParent(ReflectionHelpers.<Activity>getField(manager, "mParent"));
                // create, start, postCreate and resume run in order, so the child is resumed
                // before its window is returned.
                started.put(id, child.create().start().postCreate(null).resume().get());
            }
            return started.get(id).getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            // Null for an id that was never started.
            return started.get(id);
        }
    }

    @Test
    public void start() throws Exception {
        TestApp.server();
        TestApp.setAdvertisingId("start-device");
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Stops after five screens or when a screen starts nothing, so two screens that start each
        // other can't loop forever.
        for (int screens = 0; activity != null && screens < 5; screens++) {
            TestApp.settle(3000);
            shoot(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A start made through the application context is recorded on the application's
            // shadow, not the activity's, so both are checked.
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // setup() takes the new activity through create, start, resume and visible; the
            // previous activity is never paused or destroyed here.
            activity = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void shoot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects zero sizes, so a view that is not yet laid out still yields a 1x1
        // image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named after the activity's simple class name, so reaching the same screen
        // twice overwrites the earlier image.
        File file = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
