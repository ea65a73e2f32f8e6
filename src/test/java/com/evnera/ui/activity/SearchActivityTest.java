/*
 * Tests the search tab: area filtering, winking and opening a profile, paging and refresh, empty
 * and failed searches, the banner pager, and the beginner bonus purchase. Each test creates users
 * on the test server, signs in, opens SearchActivity inside a tab host through ScreenChecks.tab,
 * and waits for asynchronous loads with TestApp.until. Results are read from the SearchAdapter
 * that the grid wraps, skipping null items. Rows are bound on demand through getView, which also
 * stands in for scrolling.
 */
package com.evnera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evnera.ui.activity.ScreenChecks.message;
import static com.evnera.ui.activity.ScreenChecks.press;
import static com.evnera.ui.activity.ScreenChecks.pull;
import static com.evnera.ui.activity.ScreenChecks.tab;
import static com.evnera.ui.activity.ScreenChecks.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.UserSession;
import com.evnera.data.model.User;
import com.evnera.ui.adapter.SearchAdapter;
import com.evnera.util.billing.BillingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * The grid's adapter is a wrapper, so it is unwrapped to reach the SearchAdapter that holds
     * the results.
     */
    private static SearchAdapter results(SearchActivity search) {
        View grid = search.findViewById(R.id.gridView);
        return (SearchAdapter) ((WrapperListAdapter) ((android.widget.AdapterView<?>) grid).getAdapter()).getWrappedAdapter();
    }

    /**
     * Null items are dropped, so sizes and indexes here count only users.
     */
    private static List<User> users(SearchActivity search) {
        SearchAdapter adapter = results(search);
        List<User> list = new ArrayList<User>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null) list.add(adapter.getItem(i));
        }
        return list;
    }

    @Test
    public void searchByAreaWinkAndOpenProfile() throws Exception {
        // She is created with gender 2 in area 4002, the area the filter below selects, so she is
        // expected first.
        JSONObject her = TestApp.createUser("北九州の花子", 2, 40, 4002);
        TestApp.signIn("探す太郎", 1);
        final SearchActivity search = tab(SearchActivity.class);

        search.findViewById(R.id.view_top_top_common_header_filter).performClick();
        // The filter screen is built from the intent the header started, and its result is fed
        // back with that same intent, as a real activity result would be.
        Intent asked = shadowOf(search).getNextStartedActivity();
        SearchFilterActivity filter = Robolectric.buildActivity(SearchFilterActivity.class, asked).setup().get();
        filter.showAreaDialog();
        // 福岡県 is the 6th prefecture; its areas follow the "all" entry: 福岡市, 北九州市.
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.prefecturesSpinner)).setSelection(5);
        TestApp.settle(100);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.areasSpinner)).setSelection(2);
        TestApp.settle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.updateBtn).performClick();
        // The update button applies the chosen area, and the search button sets the result intent
        // the search tab reads.
        filter.onClickSearchBtn(null);
        shadowOf(search).receiveResult(asked, Activity.RESULT_OK, shadowOf(filter).getResultIntent());

        TestApp.until(() -> users(search).size() > 0);
        List<User> found = users(search);
        long herId = TestApp.id(her);
        assertEquals(herId, found.get(0).id.longValue());
        for (User u : found) {
            assertEquals(4002L, u.areaId.longValue());
            assertEquals(2, u.genderType.intValue());
        }

        // A sent wink disables that row's button, and her inbox's first entry must have type 2.
        row(search, 0).findViewById(R.id.activity_search_row_wink_button).performClick();
        TestApp.until(() -> !row(search, 0).findViewById(R.id.activity_search_row_wink_button).isEnabled());
        assertEquals(2, TestApp.inbox(her.getString("user_token")).getJSONObject(0).getInt("type"));

        row(search, 0).findViewById(R.id.activity_search_row_profileImageIv).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(herId, ((User) profile.getSerializableExtra("user")).id.longValue());
    }

    @Test
    public void pagesOfTwentyEndAndPullToRefresh() throws Exception {
        List<Long> made = new ArrayList<Long>();
        // Twenty-three users share area 2302, and filterArea stores that area for the search
        // screen, so the first page holds 20 with the newest, made last, on top; the footer stays
        // visible because more remain.
        for (int n = 0; n < 23; n++) {
            made.add(TestApp.id(TestApp.createUser("豊田" + n, 2, 23, 2302)));
        }
        TestApp.signIn("めくる三郎", 1);
        TestApp.filterArea("search_act", 23, 2302);
        final SearchActivity search = tab(SearchActivity.class);
        TestApp.until(() -> users(search).size() > 0);
        assertEquals(20, users(search).size());
        assertEquals(made.get(22), users(search).get(0).id);
        assertEquals(View.VISIBLE, footer(search));

        // Binding the last row loads the next page: all 23 must appear with no duplicate ids, and
        // the footer is hidden once the end is reached.
        scrollToEnd(search);
        TestApp.until(() -> users(search).size() > 20);
        List<Long> shown = new ArrayList<Long>();
        for (User u : users(search)) shown.add(u.id);
        assertEquals(shown.size(), new HashSet<Long>(shown).size());
        assertTrue(shown.containsAll(made));
        assertEquals(View.GONE, footer(search));

        // After the end is reached, scrolling does not fetch the newly created user; only a pull
        // refresh reloads the first page, with that user on top.
        long newest = TestApp.id(TestApp.createUser("豊田新人", 2, 23, 2302));
        scrollToEnd(search);
        TestApp.settle(500);
        assertEquals(shown.size(), users(search).size());

        pull(search.findViewById(R.id.swipeLayout));
        TestApp.until(() -> users(search).size() == 20);
        assertEquals(newest, users(search).get(0).id.longValue());
    }

    @Test
    public void emptyPageThenFailedSearchAndRetry() throws Exception {
        TestApp.signIn("空振り四郎", 2);
        // Area 103 has no users yet, so the zero-match text shows and the retry stays invisible.
        TestApp.filterArea("search_act", 1, 103);
        final SearchActivity search = tab(SearchActivity.class);
        final TextView error = (TextView) search.findViewById(R.id.activity_search_error_text);
        TestApp.until(() -> search.findViewById(R.id.activity_search_error_area).getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.search_user_zero_match), error.getText().toString());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.activity_search_error_retry).getVisibility());

        // A refresh made while offline shows the connection-error text, the network alert and the
        // retry button.
        TestApp.offline(() -> {
            pull(search.findViewById(R.id.swipeLayout));
            TestApp.until(() -> search.getString(R.string.search_connection_error).equals(error.getText().toString()));
        });
        assertEquals(search.getString(R.string.dialog_common_message_network_err), message());
        assertEquals(View.VISIBLE, search.findViewById(R.id.activity_search_error_retry).getVisibility());

        // Once a user exists in area 103, retrying finds exactly that one user and hides the error
        // area.
        long him = TestApp.id(TestApp.createUser("旭川の男", 1, 1, 103));
        search.findViewById(R.id.activity_search_error_retry).performClick();
        TestApp.until(() -> users(search).size() == 1);
        assertEquals(him, users(search).get(0).id.longValue());
        assertEquals(View.GONE, search.findViewById(R.id.activity_search_error_area).getVisibility());
    }

    @Test
    public void bannerOpensStoreOrWebPage() throws Exception {
        TestApp.signIn("見る五郎", 1);
        SearchActivity search = tab(SearchActivity.class);
        ViewPager pager = (ViewPager) search.findViewById(R.id.pager);
        // Waits for both pages to be attached, since page() searches only the pager's current
        // children.
        TestApp.until(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);

        page(pager, "スター増量中").performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        page(pager, "はじめての方へ").performClick();
        Intent web = shadowOf(search).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://service.example/guide", web.getStringExtra("EXTRA_URL"));
        assertEquals("使い方ガイド", web.getStringExtra("EXTRA_TITLE"));
    }

    @Test
    public void beginnerBonusCountsDownHoursAndIsBoughtOnlyWhenPaid() throws Exception {
        User me = TestApp.signIn("新人六郎", 1);
        SearchActivity search = tab(SearchActivity.class);
        final View bonus = search.findViewById(R.id.top_beginner_bonus);
        final TextView limit = (TextView) search.findViewById(R.id.top_beginner_bonus_limit_text);
        // A new user's countdown starts above 71 hours; for example, 71:59:59 is 259199 seconds,
        // above the 255600 bound.
        TestApp.until(() -> bonus.getVisibility() == View.VISIBLE && limit.getText().length() > 0);
        long left = secondsLeft(limit);
        assertTrue(limit.getText().toString(), left > 71 * 3600);

        // The real sleep crosses a second and the main looper is advanced a second, so the ticker
        // redraws a smaller value.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(secondsLeft(limit) < left);

        ((View) bonus.getParent()).performClick();
        // Confirming without an approved purchase leaves the bonus visible and records no payment.
        press(AlertDialog.BUTTON_POSITIVE);
        TestApp.settle(500);
        assertEquals(View.VISIBLE, bonus.getVisibility());
        assertTrue(TestApp.payments(me.id).isEmpty());

        // Only an approved purchase records a payment, hides the bonus, brings the stars to 10 +
        // 30 and shows the success message for 30.
        BillingClient.approveNextPurchase();
        ((View) bonus.getParent()).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestApp.until(() -> bonus.getVisibility() == View.GONE);
        assertFalse(TestApp.payments(me.id).isEmpty());
        assertEquals(10 + 30, UserSession.getCurrentUser().starNum.intValue());
        assertEquals(search.getString(R.string.store_success_add_star, "30"), message());
    }

    /** The countdown's h:mm:ss after "残り", in seconds. */
    private static long secondsLeft(TextView limit) {
        // Everything up to the last "残り" is removed before splitting, so "残り71:59:58" becomes
        // 71*3600 + 59*60 + 58 = 259198.
        String[] parts = limit.getText().toString().replaceAll(".*残り", "").split(":");
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
    }

    /**
     * Returns null when no attached page has this title.
     */
    private static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (title.equals(text(child.findViewById(R.id.title_text)))) return child;
        }
        return null;
    }

    /** Binds the last result row, as the grid does when it is scrolled into view. */
    private static void scrollToEnd(SearchActivity search) {
        // Steps back past any null items at the end, so the last real user's row is the one that
        // gets bound.
        SearchAdapter adapter = results(search);
        int last = adapter.getCount() - 1;
        while (adapter.getItem(last) == null) last--;
        row(search, last);
    }

    private static int footer(SearchActivity search) {
        // footerProgress is a private field, so it is read by reflection.
        return ((View) ReflectionHelpers.getField(search, "footerProgress")).getVisibility();
    }

    private static View row(SearchActivity search, int position) {
        // A null convertView makes getView build a fresh row each call, bound as the grid would
        // bind it.
        return results(search).getView(position, null, (android.view.ViewGroup) search.findViewById(R.id.gridView));
    }
}
