/*
 * Checks the call tab against a live test server. Accounts are created and put on standby through
 * direct API posts, one of them is signed in on the device, and the tab host is launched so the
 * list screen can be found inside it. The list is read back from the ListView adapter and compared
 * with the server ids. After each click, the standby button's text and the server's standby list
 * are checked. shownIds waits for the asynchronous loads before it reads anything.
 */
package com.evnera.ui.activity;

import static com.evnera.ui.activity.ScreenChecks.inTab;
import static com.evnera.ui.activity.ScreenChecks.message;
import static com.evnera.ui.activity.ScreenChecks.ok;
import static com.evnera.ui.activity.ScreenChecks.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.PermissionChecker;
import com.evnera.data.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // The accounts differ in gender and permits, and only first and second go on standby, so
        // idle must never appear in the list.
        CallTestSupport idle = CallTestSupport.account("待機なし", 2, true, false);
        CallTestSupport first = standby(CallTestSupport.account("待機1", 2, true, false));
        CallTestSupport second = standby(CallTestSupport.account("待機2", 2, false, true));
        CallTestSupport me = CallTestSupport.account("自分", 1, true, false).signIn();
        // Calls are switched off both in prefs and in the standby flag, so the first button click
        // takes the not-permitted path.
        TestApp.prefs().edit().putBoolean("is_call_phone_permit", false).apply();
        PermissionChecker.getInstance().setPermitted(false);

        TopTabActivity tabs = TestApp.launch(TopTabActivity.class, null);
        CallPhoneAvailListActivity list = inTab(tabs, CallPhoneAvailListActivity.class);
        // The expected order puts the account that went on standby later at the top.
        List<Long> shown = shownIds(list, 2);
        assertEquals(second.user.id, shown.get(0));
        assertEquals(first.user.id, shown.get(1));
        assertFalse(shown.contains(idle.user.id));

        // Standby needs calls allowed first; then the help dialog switches it on, and a tap off.
        Button button = list.findViewById(R.id.activity_call_phone_avail_list_standby_button);
        button.performClick();
        TestApp.settle(100);
        assertEquals(list.getString(R.string.activity_call_phone_avail_list_standby_no_permit_dialog_body), message());
        // Confirming that dialog moves the tab host to the options tab, which is checked by the
        // tab's tag.
        ok();
        assertEquals("TAB_OPTION", tabs.getTabHost().getCurrentTabTag());
        // As the options screen allows voice calls.
        TestApp.prefs().edit().putBoolean("is_call_phone_permit", true).apply();
        // Both the saved pref and the server permit are set: the button path reads the pref, and
        // the server must accept the standby.
        TestApp.permitCalls(me.token, true, null);
        button.performClick();
        tap(list, R.string.activity_call_phone_avail_list_standby_help_dialog_title, DialogInterface.BUTTON_POSITIVE);
        // Standby counts as on once PermissionChecker reports it. The button then shows its
        // switch-off text, and the server lists the signed-in user as seen with idle's token.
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
        // 21 standby users is one more than a page, so exactly one row must arrive with the second
        // load.
        for (int i = 0; i < 21; i++) {
            standby(CallTestSupport.account("待機" + i, 2, true, false));
        }
        CallTestSupport.account("自分", 1, true, false).signIn();
        CallPhoneAvailListActivity list = inTab(TestApp.launch(TopTabActivity.class, null), CallPhoneAvailListActivity.class);
        List<Long> firstPage = shownIds(list, 20);
        assertEquals(20, firstPage.size());

        ListView rows = list.findViewById(R.id.activity_call_phone_avail_list_view);
        // The arguments are first visible 0, 20 visible and 20 in total, so the last row is in
        // view, which makes the screen ask for the next page.
        list.onScroll(rows, 0, 20, 20);
        List<Long> more = shownIds(list, 21);
        // The first 20 rows must stay as they were, and the appended 21st must be a new user.
        assertEquals(firstPage, more.subList(0, 20));
        assertFalse(firstPage.contains(more.get(20)));
    }

    /** The users listed, once at least the given number are. */
    private static List<Long> shownIds(CallPhoneAvailListActivity list, final int atLeast) {
        final ListView rows = list.findViewById(R.id.activity_call_phone_avail_list_view);
        // Waits for at least atLeast rows, then settles 200 ms more so rows still arriving land
        // before the final read.
        TestApp.until(() -> ids(rows).size() >= atLeast);
        TestApp.settle(200);
        return ids(rows);
    }

    private static List<Long> ids(ListView rows) {
        List<Long> shown = new ArrayList<>();
        // Adapter items that are not User objects are skipped, so the result can be shorter than
        // getCount.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof User) {
                shown.add(((User) item).id);
            }
        }
        return shown;
    }

    private static CallTestSupport standby(CallTestSupport account) {
        // Posts straight to the server with the account's own token; is_end "0" starts standby.
        TestApp.post("call_phone/standby_call_phone", account.token, "{\"is_end\":\"0\"}");
        return account;
    }

    private static String standbyIds(CallTestSupport viewer) throws Exception {
        // Returns the user_ids array as JSON text, and callers look for the id's digits in that
        // text.
        return TestApp.post("user/search_call_phone_users_id", viewer.token, "{}").getJSONArray("user_ids").toString();
    }
}
