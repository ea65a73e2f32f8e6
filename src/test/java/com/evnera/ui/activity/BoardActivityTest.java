/*
 * Tests the board screen against the test server: likes, posting by hand and from a template,
 * paging in tens, the empty-area and offline states, refused posts, and deleting one's own
 * history. Posts are created through the server API with post(), and posts() reads the server's
 * list directly. The screen is read through its list adapter with shown, position, row and
 * messages, so each test compares what is displayed with what the server stored. Each test sets
 * the area for "top_act" with TestApp.filterArea before opening the board tab, so the tab lists
 * that area.
 */
package com.evnera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evnera.ui.activity.ScreenChecks.dialog;
import static com.evnera.ui.activity.ScreenChecks.message;
import static com.evnera.ui.activity.ScreenChecks.press;
import static com.evnera.ui.activity.ScreenChecks.tab;
import static com.evnera.ui.activity.ScreenChecks.title;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.UserSession;
import com.evnera.data.model.FeedItem;
import com.evnera.data.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {

    /**
     * Posts as the given user by reading that user's user_token. The area id is sent as a string.
     */
    private static void post(JSONObject user, long area, String text) throws Exception {
        TestApp.post("board/send_board_message/", user.getString("user_token"),
                new JSONObject().put("areaid", String.valueOf(area)).put("message", text).toString());
    }

    /** Board posts in an area as the server lists them to anyone. */
    private static List<String> posts(long area) throws Exception {
        // Reads with a null token, so the list is what any viewer gets. One page of 50 from offset
        // 0 is enough, since no test posts more than 13 messages to an area.
        JSONArray list = TestApp.post("board/board_messages/", null, new JSONObject().put("areaid", String.valueOf(area))
                .put("limit", "50").put("offset", "0").toString()).getJSONArray("list");
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            texts.add(list.getJSONObject(i).getJSONObject("BoardMessage").getString("message"));
        }
        return texts;
    }

    /**
     * Keeps only non-null TYPE_BOARD_MESSAGE items in adapter order, so footers and other feed
     * entries do not count toward page sizes.
     */
    private static List<FeedItem> shown(BoardActivity board) {
        ListView list = (ListView) board.findViewById(R.id.listView);
        List<FeedItem> items = new ArrayList<FeedItem>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && ((FeedItem) item).type == FeedItem.FeedItemType.TYPE_BOARD_MESSAGE) items.add((FeedItem) item);
        }
        return items;
    }

    /**
     * Returns the first adapter index whose message equals the text, or -1. Callers wait for a
     * non-negative position before using row.
     */
    private static int position(BoardActivity board, String message) {
        ListView list = (ListView) board.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && message.equals(((FeedItem) item).message)) return i;
        }
        return -1;
    }

    private static View row(BoardActivity board, String message) {
        ListView list = (ListView) board.findViewById(R.id.listView);
        return list.getAdapter().getView(position(board, message), null, list);
    }

    /** Scrolls the list to its bottom, as the user's finger would. */
    private static void scrollToEnd(ListView list) {
        // ListView has no getter for its scroll listener, so the private mOnScrollListener field
        // is read by reflection. It is called with first visible 0 and both visible and total
        // equal to the count. For example, with 11 entries it gets (0, 11, 11), which makes the
        // last entry visible.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int total = list.getAdapter().getCount();
        listener.onScroll(list, 0, total, total);
    }

    /**
     * Likes a poster's message, posts a template sentence, and opens the poster's profile from her
     * row.
     */
    @Test
    public void postFromTemplateWinkPosterAndOpenProfile() throws Exception {
        JSONObject her = TestApp.createUser("堺の花子", 2, 27, 2702);
        final long herId = TestApp.id(her);
        post(her, 2702, "堺で話せる人いますか");
        TestApp.signIn("堺の太郎", 1);
        TestApp.filterArea("top_act", 27, 2702);
        final BoardActivity board = tab(BoardActivity.class);
        TestApp.until(() -> position(board, "堺で話せる人いますか") >= 0);

        row(board, "堺で話せる人いますか").findViewById(R.id.activity_board_row_like_button).performClick();
        // Exactly one push must reach her id after a single like, and the row's like button must
        // then show the heart-on drawable.
        TestApp.until(() -> TestApp.pushesTo(herId, null) == 1);
        assertEquals(R.drawable.bt_board_heart_on, shadowOf(((android.widget.ImageView) row(board, "堺で話せる人いますか")
                .findViewById(R.id.activity_board_row_like_button)).getDrawable()).getCreatedFromResId());

        // The neutral button of the post dialog opens the template dialog, which is recognised by
        // its closeBtn being present and showing.
        board.onClickPostBtn(null);
        press(AlertDialog.BUTTON_NEUTRAL);
        TestApp.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn) != null
                && ShadowDialog.getLatestDialog().isShowing());
        ListView templates = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The template at index 2 is read before the click, so its text can be searched for in the
        // server's list after the completion toast.
        String sentence = (String) templates.getAdapter().getItem(2);
        templates.performItemClick(null, 2, 2);
        TestApp.until(() -> board.getString(R.string.dialog_send_board_message_complete_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(posts(2702).contains(sentence));

        ListView list = (ListView) board.findViewById(R.id.listView);
        int at = position(board, "堺で話せる人いますか");
        // Clicking the row must start UserActivity with a "user" extra whose id is the poster's.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        Intent profile = shadowOf(board).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(herId, ((User) profile.getSerializableExtra("user")).id.longValue());
    }

    /**
     * Twelve posts load as a first page of 10, newest first, with one footer. The next page holds
     * only 2 and ends paging, so the footer is removed and later scrolls load nothing.
     */
    @Test
    public void pagesOfTenEndOnAShortPage() throws Exception {
        JSONObject her = TestApp.createUser("相模原の花子", 2, 14, 1403);
        for (int n = 0; n < 12; n++) post(her, 1403, "相模原" + n);
        TestApp.signIn("相模原の太郎", 1);
        TestApp.filterArea("top_act", 14, 1403);
        final BoardActivity board = tab(BoardActivity.class);
        final ListView list = (ListView) board.findViewById(R.id.listView);
        TestApp.until(() -> shown(board).size() == 10);
        assertEquals("相模原11", shown(board).get(0).message);
        assertEquals(1, list.getFooterViewsCount());

        // A pull while the next page loads is let go; its spinner ends.
        scrollToEnd(list);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) board.findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        ScreenChecks.pull(swipe);
        TestApp.until(() -> shown(board).size() == 12);
        assertFalse(swipe.isRefreshing());
        assertEquals("相模原0", shown(board).get(11).message);
        // A page of 2, fewer than 10, marks the end, so the footer count drops to 0.
        assertEquals(0, list.getFooterViewsCount());

        // A 13th post exists on the server, but after the short page a scroll to the end loads
        // nothing. The count is still 12 after 500 ms.
        post(her, 1403, "相模原12");
        scrollToEnd(list);
        TestApp.settle(500);
        assertEquals(12, shown(board).size());
    }

    /**
     * An area with no posts shows the error area with the zero-match text. A retry while offline
     * shows the connection error text and the network error dialog. A retry after a post exists
     * shows that post and hides the error area.
     */
    @Test
    public void emptyAreaThenFailedLoadAndRetry() throws Exception {
        TestApp.signIn("函館の太郎", 1);
        TestApp.filterArea("top_act", 1, 102);
        final BoardActivity board = tab(BoardActivity.class);
        final TextView error = (TextView) board.findViewById(R.id.activity_board_error_text);
        TestApp.until(() -> board.findViewById(R.id.activity_board_error_area).getVisibility() == View.VISIBLE);
        assertEquals(board.getString(R.string.board_user_zero_match), error.getText().toString());

        // TestApp.offline runs the block without a connection; the dialog message is read after
        // the block returns.
        TestApp.offline(() -> {
            board.findViewById(R.id.activity_board_error_retry).performClick();
            TestApp.until(() -> board.getString(R.string.board_connection_error).equals(error.getText().toString()));
        });
        assertEquals(board.getString(R.string.dialog_common_message_network_err), message());

        post(TestApp.createUser("函館の花子", 2, 1, 102), 102, "函館です");
        board.findViewById(R.id.activity_board_error_retry).performClick();
        TestApp.until(() -> shown(board).size() == 1);
        assertEquals(View.GONE, board.findViewById(R.id.activity_board_error_area).getVisibility());
    }

    /**
     * Four posts in one area: one while offline, one of 89 characters, one valid, and one right
     * after the valid one. Only the valid one must reach the server.
     */
    @Test
    public void postIsRefusedWhenFailedTooLongOrWithinFiveMinutes() throws Exception {
        TestApp.signIn("大阪の太郎", 1);
        TestApp.filterArea("top_act", 27, 2701);
        final BoardActivity board = tab(BoardActivity.class);

        TestApp.offline(() -> {
            write(board, "届かない書き込み");
            TestApp.until(() -> board.getString(R.string.top_post_failure_title).equals(title()));
        });

        // Builds 89 NUL characters and turns each into 'あ', giving a string of 89 characters.
        String tooLong = new String(new char[89]).replace('\0', 'あ');
        write(board, tooLong);
        // After 300 ms the latest title is still the post dialog's, so the long text produced no
        // send result.
        TestApp.settle(300);
        assertEquals(board.getString(R.string.dialog_send_board_message_title), title());

        write(board, "大阪で話しましょう");
        TestApp.until(() -> board.getString(R.string.dialog_send_board_message_complete_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(posts(2701).contains("大阪で話しましょう"));
        write(board, "もう一度書き込み");
        // Read right after the press with no wait; the title carries the interval value 5.
        assertEquals(board.getString(R.string.top_post_alert_title_interval, 5), title());
        TestApp.settle(300);
        // The server is read only after a 300 ms settle, so a late send of any refused text would
        // still show up here.
        List<String> texts = posts(2701);
        assertFalse(texts.contains("届かない書き込み"));
        assertFalse(texts.contains(tooLong));
        assertFalse(texts.contains("もう一度書き込み"));
    }

    /** Types a message into the post dialog and sends it. */
    private static void write(BoardActivity board, String text) {
        // Opens the post dialog, fills its edit_board_message field in the latest dialog, and
        // presses the positive button.
        board.onClickPostBtn(null);
        ((TextView) dialog().findViewById(R.id.edit_board_message)).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Twelve of the user's own posts page in the history screen like the board. They are deleted
     * through two confirming presses, and the empty state shows. Another user's history, opened
     * with false, hides the delete-all button.
     */
    @Test
    public void ownHistoryPagesAndIsDeletedAll() throws Exception {
        User me = TestApp.signIn("履歴の太郎", 1);
        // post() needs only user_token, so the signed-in session's token is wrapped in a bare JSON
        // object.
        JSONObject self = new JSONObject().put("user_token", new UserSession().getToken());
        for (int n = 0; n < 12; n++) post(self, 1301, "履歴" + n);
        final BoardMessageHistoryActivity history = TestApp.launch(BoardMessageHistoryActivity.class,
                BoardMessageHistoryActivity.createIntent(RuntimeEnvironment.getApplication(), me, true));
        final ListView list = (ListView) history.findViewById(R.id.listView);
        TestApp.until(() -> messages(list).size() == 10);
        assertEquals("履歴11", messages(list).get(0));

        scrollToEnd(list);
        TestApp.until(() -> messages(list).size() == 12);
        assertEquals("履歴0", messages(list).get(11));

        history.onClickAllDeleteBtn(null);
        // The first press confirms deletion. The second answers the reminder dialog whose title is
        // checked next.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(history.getString(R.string.board_histories_delete_remind_title), title());
        press(AlertDialog.BUTTON_POSITIVE);
        TestApp.until(() -> messages(list).isEmpty()
                && history.getString(R.string.board_histories_delete_complete).equals(title()));
        assertEquals(View.VISIBLE, history.findViewById(R.id.activity_board_error_area).getVisibility());
        assertFalse(posts(1301).contains("履歴0"));

        JSONObject other = TestApp.createUser("他人", 2, 13, 1301);
        User stranger = TestApp.user(other);
        BoardMessageHistoryActivity theirs = TestApp.launch(BoardMessageHistoryActivity.class,
                BoardMessageHistoryActivity.createIntent(RuntimeEnvironment.getApplication(), stranger, false));
        // The other user's history must keep allDelete INVISIBLE.
        assertEquals(View.INVISIBLE, theirs.findViewById(R.id.allDelete).getVisibility());
    }

    /**
     * Keeps only adapter items whose BoardMessage message is non-null, in adapter order; null
     * items are skipped.
     */
    private static List<String> messages(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && ((com.evnera.data.model.BoardMessage) item).message != null) {
                texts.add(((com.evnera.data.model.BoardMessage) item).message);
            }
        }
        return texts;
    }
}
