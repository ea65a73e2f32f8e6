package com.evnera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.PermissionChecker;
import com.evnera.data.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The call tab: who is on standby and can be called, and the user's own standby switch.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPhoneAvailListActivityTest {

    @Test
    public void listsStandbyUsersAndSwitchesOwnStandby() throws Exception {
        TestApp.server();
        CallTestSupport idle = CallTestSupport.account("待機なし", 2, true, false);
        CallTestSupport first = standby(CallTestSupport.account("待機1", 2, true, false));
        CallTestSupport second = standby(CallTestSupport.account("待機2", 2, false, true));
        CallTestSupport me = CallTestSupport.account("自分", 1, true, false).signIn();
        CallTestSupport.prefs().edit().putBoolean("is_call_phone_permit", false).apply();
        PermissionChecker.getInstance().setPermitted(false);

        TopTabActivity tabs = TestApp.launch(TopTabActivity.class, null);
        CallPhoneAvailListActivity list = openTab(tabs);
        List<Long> shown = shownIds(list, 2);
        assertEquals(second.user.id, shown.get(0));
        assertEquals(first.user.id, shown.get(1));
        assertFalse(shown.contains(idle.user.id));

        // Standby needs calls allowed first; then the help dialog switches it on, and a tap off.
        Button button = list.findViewById(R.id.activity_call_phone_avail_list_standby_button);
        button.performClick();
        ok(list.getString(R.string.activity_call_phone_avail_list_standby_no_permit_dialog_body));
        assertEquals("TAB_OPTION", tabs.getTabHost().getCurrentTabTag());
        // As the options screen allows voice calls.
        CallTestSupport.prefs().edit().putBoolean("is_call_phone_permit", true).apply();
        TestApp.post("call_phone/update_user_permit", me.token, "{\"permit\":\"1\",\"type\":\"1\"}");
        button.performClick();
        CallTestSupport.tap(list, R.string.activity_call_phone_avail_list_standby_help_dialog_title, DialogInterface.BUTTON_POSITIVE);
        TestApp.until(() -> PermissionChecker.getInstance().isPermitted());
        assertEquals(list.getString(R.string.activity_call_phone_avail_list_standby_nega_button), button.getText().toString());
        assertTrue(standbyIds(idle).contains(String.valueOf(me.user.id)));

        button.performClick();
        TestApp.until(() -> !PermissionChecker.getInstance().isPermitted());
        assertEquals(list.getString(R.string.activity_call_phone_avail_list_standby_button), button.getText().toString());
        assertFalse(standbyIds(idle).contains(String.valueOf(me.user.id)));
    }

    @Test
    public void pagesThroughTwentyUsersAtATime() throws Exception {
        TestApp.server();
        for (int i = 0; i < 21; i++) {
            standby(CallTestSupport.account("待機" + i, 2, true, false));
        }
        CallTestSupport.account("自分", 1, true, false).signIn();
        CallPhoneAvailListActivity list = openTab(TestApp.launch(TopTabActivity.class, null));
        List<Long> firstPage = shownIds(list, 20);
        assertEquals(20, firstPage.size());

        ListView rows = list.findViewById(R.id.activity_call_phone_avail_list_view);
        list.onScroll(rows, 0, 20, 20);
        List<Long> more = shownIds(list, 21);
        assertEquals(firstPage, more.subList(0, 20));
        assertFalse(firstPage.contains(more.get(20)));
    }

    /** The call tab screen, hosted in the tabs as its tab starts it. */
    private static CallPhoneAvailListActivity openTab(TopTabActivity tabs) {
        ActivityController<CallPhoneAvailListActivity> controller = Robolectric.buildActivity(CallPhoneAvailListActivity.class);
        shadowOf(controller.get()).setParent(tabs);
        return controller.setup().get();
    }

    /** The users listed, once at least the given number are. */
    private static List<Long> shownIds(CallPhoneAvailListActivity list, final int atLeast) {
        final ListView rows = list.findViewById(R.id.activity_call_phone_avail_list_view);
        TestApp.until(() -> ids(rows).size() >= atLeast);
        TestApp.settle(200);
        return ids(rows);
    }

    private static List<Long> ids(ListView rows) {
        List<Long> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof User) {
                shown.add(((User) item).id);
            }
        }
        return shown;
    }

    private static CallTestSupport standby(CallTestSupport account) {
        TestApp.post("call_phone/standby_call_phone", account.token, "{\"is_end\":\"0\"}");
        return account;
    }

    private static String standbyIds(CallTestSupport viewer) throws Exception {
        return TestApp.post("user/search_call_phone_users_id", viewer.token, "{}").getJSONArray("user_ids").toString();
    }

    private static void ok(String message) {
        TestApp.settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle(100);
    }
}
