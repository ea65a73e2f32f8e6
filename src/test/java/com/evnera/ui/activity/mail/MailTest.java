/*
 * Robolectric tests that drive the mail list and chat screens against the server that TestApp
 * provides. Each test signs in, creates other users and sends messages through that server, then
 * copies the inbox into the local MessageDao with download() and launches an activity. The tests
 * then check list rows, dialogs, star counts and pushes. The helpers names(), mail() and rows()
 * read whatever the ListView adapter holds at that moment, and TestApp.until keeps polling until
 * the asynchronous loads and sends settle. setUp prepares TestApp's server and empties the shared
 * message store before every test.
 */
package com.evnera.ui.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evnera.ui.activity.ScreenChecks.alertTitled;
import static com.evnera.ui.activity.ScreenChecks.message;
import static com.evnera.ui.activity.ScreenChecks.press;
import static com.evnera.ui.activity.ScreenChecks.pull;
import static com.evnera.ui.activity.ScreenChecks.text;
import static com.evnera.ui.activity.ScreenChecks.title;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.a.task.SendPushTask;
import com.evnera.ads.ContentPoller;
import com.evnera.ads.UserSession;
import com.evnera.data.model.Mail;
import com.evnera.data.model.User;
import com.evnera.db2.MessageDao;
import com.evnera.model.conversation.ConversationSummary;
import com.evnera.model.message2.Message;
import com.evnera.ui.activity.StoreActivity;
import com.evnera.ui.activity.TopTabActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * Application context, taken again in every setUp.
     */
    private Context app;
    /**
     * Opened on the application context, so the tests and the activities they launch read and
     * write the same stored messages.
     */
    private MessageDao dao;

    @Before
    public void setUp() {
        TestApp.server();
        app = RuntimeEnvironment.getApplication();
        dao = new MessageDao(app);
        // The device keeps one account's mail; earlier tests signed in as others.
        dao.deleteAllMessages();
    }

    /**
     * Reads the user_token field of a user object that TestApp.createUser returns; a missing field
     * makes getString throw.
     */
    private static String token(JSONObject member) throws Exception {
        return member.getString("user_token");
    }

    /** Stores the signed-in user's mail from the server, as the poller does. */
    void download() throws Exception {
        // Fetches with the current UserSession token, so download() must run after TestApp.signIn;
        // every element of the returned array is inserted as one Message.
        JSONArray list = TestApp.inbox(new UserSession().getToken());
        for (int i = 0; i < list.length(); i++) {
            dao.insertMessage(Message.fromJson(list.getJSONObject(i)));
        }
    }

    private static List<String> names(MailListActivity mails) {
        ListView list = (ListView) mails.findViewById(R.id.listView);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object mail = list.getAdapter().getItem(i);
            // Null items are skipped so that only Mail rows count; any non-null item must be a
            // Mail or the cast throws.
            if (mail != null) names.add(((Mail) mail).user.username);
        }
        return names;
    }

    private static Mail mail(MailListActivity mails, int position) {
        // Does no bounds or null check: a position past the adapter's count throws, and a non-Mail
        // item fails the cast.
        return (Mail) ((ListView) mails.findViewById(R.id.listView)).getAdapter().getItem(position);
    }

    @Test
    public void mailListShowsConversationsNewestFirstAndOpensOne() throws Exception {
        User me = TestApp.signIn("受信太郎", 1);
        JSONObject a = TestApp.createUser("送信A子", 2);
        JSONObject b = TestApp.createUser("送信B子", 2);
        TestApp.send(token(a), me.id, "Aです");
        TestApp.send(token(b), me.id, "Bです");
        download();

        final MailListActivity mails = TestApp.launch(MailListActivity.class, null);
        // Rows load asynchronously, so the test waits for both conversations before it reads their
        // order.
        TestApp.until(() -> names(mails).size() == 2);
        // B's message was sent after A's, so B's conversation comes first.
        assertEquals("送信B子", names(mails).get(0));
        assertEquals("送信A子", names(mails).get(1));
        assertTrue(mail(mails, 0).hasUnread);

        ListView list = (ListView) mails.findViewById(R.id.listView);
        // Clicks with a real row view for position 0; the list's click handler starts
        // MailDetailActivity with the sender in the "user" extra.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = shadowOf(mails).getNextStartedActivity();
        assertEquals(MailDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(TestApp.id(b), ((User) chat.getSerializableExtra("user")).id.longValue());
        // Opening a conversation clears its unread flag in the adapter and in the store, so only A
        // still counts as an unread sender.
        assertFalse(mail(mails, 0).hasUnread);
        assertEquals(1, dao.countUnreadSenders(me.id));

        // After a refresh whose profile fetch failed, a row still opens its own user.
        TestApp.offline(() -> {
            // The pull refresh runs while offline, so its fetch fails and the error alert appears;
            // the rows already loaded must keep their users.
            pull(mails.findViewById(R.id.swipeLayout));
            alertTitled(mails.getString(R.string.dialog_common_title_err));
        });
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(TestApp.id(a), ((User) shadowOf(mails).getNextStartedActivity().getSerializableExtra("user")).id.longValue());

        // A full page ends in the progress footer, which opens and deletes nothing.
        for (int n = 0; n < 8; n++) {
            TestApp.send(token(TestApp.createUser("送信" + n, 2)), me.id, "こんばんは");
        }
        download();
        pull(mails.findViewById(R.id.swipeLayout));
        TestApp.until(() -> names(mails).size() == 10 && list.getFooterViewsCount() == 1);
        // Position 10 is the footer, one past the ten rows; a null view is passed because only the
        // position matters here.
        list.performItemClick(null, 10, 0);
        assertEquals(null, shadowOf(mails).getNextStartedActivity());
        // Returning false means the long click on the footer was not consumed, so no delete
        // confirmation opens.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 10, 0));
    }

    @Test
    public void unreadFirstMarkAllReadDeleteAndLeftUsersDropped() throws Exception {
        User me = TestApp.signIn("整理太郎", 1);
        JSONObject a = TestApp.createUser("返信先A子", 2);
        JSONObject b = TestApp.createUser("未読B子", 2);
        JSONObject c = TestApp.createUser("退会C子", 2);
        TestApp.send(token(b), me.id, "B1");
        // The signed-in user writes to A, which makes A's conversation the most recent even though
        // it holds no unread message.
        TestApp.send(new UserSession().getToken(), TestApp.id(a), "A宛");
        TestApp.send(token(c), me.id, "C1");
        // C leaves after sending, so C's conversation has to disappear from the screen and from
        // the stored conversations.
        TestApp.post("user/leave/", token(c), "{}");
        download();

        MailListActivity first = TestApp.launch(MailListActivity.class, null);
        TestApp.until(() -> names(first).size() == 2);
        assertEquals("返信先A子", names(first).get(0));
        for (ConversationSummary conversation : dao.getConversations(me.id, 10, 0)) {
            assertFalse(conversation.userId.equals(TestApp.id(c)));
        }

        // The second launch asks whether to order by unread; accepting and refreshing puts unread
        // B ahead of the more recent A.
        final MailListActivity mails = TestApp.launch(MailListActivity.class, null);
        assertEquals(mails.getString(R.string.mail_list_order_by_unread_dialog_title), title());
        press(AlertDialog.BUTTON_POSITIVE);
        pull(mails.findViewById(R.id.swipeLayout));
        TestApp.until(() -> names(mails).size() == 2 && "未読B子".equals(names(mails).get(0)));

        // Marking all as read needs confirmation; once confirmed, both the adapter row and the
        // store's unread count go to zero.
        mails.onClickAlreadyRead(null);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(mail(mails, 0).hasUnread);
        assertEquals(0, dao.countUnreadSenders(me.id));

        ListView list = (ListView) mails.findViewById(R.id.listView);
        // With B now first, row 1 is A; a long click and confirmation delete A's conversation from
        // the list and from the store.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, names(mails).size());
        assertEquals(1, dao.getConversations(me.id, 10, 0).size());
        assertEquals(TestApp.id(b), dao.getConversations(me.id, 10, 0).get(0).userId.longValue());
    }

    /**
     * Counts every adapter entry, so header or footer rows would be included.
     */
    private static int rows(MailDetailActivity chat) {
        return ((ListView) chat.findViewById(R.id.listView)).getAdapter().getCount();
    }

    /** Taps a row of the list dialog on top. */
    private static String choose(int position) {
        // Reads the dialog shown most recently, so it must be called only after the expected list
        // dialog has appeared.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Taken before the click, because the click can close the dialog or replace it with the
        // next one.
        Object item = list.getAdapter().getItem(position);
        list.performItemClick(null, position, position);
        // Runs the work that the click posted to the main looper, such as opening the next dialog
        // or filling the input.
        shadowOf(Looper.getMainLooper()).idle();
        return item.toString();
    }

    @Test
    public void chatSendsTemplateMessageAndWink() throws Exception {
        User me = TestApp.signIn("会話太郎", 1);
        final JSONObject a = TestApp.createUser("会話A子", 2);
        TestApp.send(token(a), me.id, "こんにちは");
        download();
        final MailDetailActivity chat = TestApp.launch(MailDetailActivity.class, MailDetailActivity.createIntent(app, TestApp.user(a), false));
        // The chat starts with the single downloaded message; the star counter reads 10 before
        // anything is sent.
        assertEquals(1, rows(chat));
        assertEquals("10", text(chat, R.id.starNumTv));

        chat.onClickTemplateMessageBtn(null);
        TestApp.until(() -> ShadowDialog.getLatestDialog() instanceof com.evnera.ui.dialog.MessageCategoryDialog);
        // Position 1 of the category dialog opens its templates, and position 0 of that list puts
        // the template text into the input.
        choose(1);
        choose(0);
        final String sentence = text(chat, R.id.messageEt);
        assertEquals("はじめまして！よろしくお願いします。", sentence);
        chat.findViewById(R.id.sendMessageTextBtn).performClick();
        TestApp.until(() -> rows(chat) == 2 && TestApp.pushesTo(TestApp.id(a), sentence) == 1);
        // One send costs one star, 10 → 9, shown on screen and stored on the session's current
        // user.
        assertEquals("9", text(chat, R.id.starNumTv));
        assertEquals(9, UserSession.getCurrentUser().starNum.intValue());
        assertEquals("", text(chat, R.id.messageEt));

        chat.onClickTemplateMessageBtn(null);
        TestApp.until(() -> ShadowDialog.getLatestDialog() instanceof com.evnera.ui.dialog.MessageCategoryDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Choosing position 0 of the category dialog this time sends without filling the input;
        // the test then counts two pushes to A with a null text filter and expects the last inbox
        // entry to have type 2.
        choose(0);
        TestApp.until(() -> TestApp.pushesTo(TestApp.id(a), null) == 2);
        assertEquals(chat.getString(R.string.user_sent_message), message());
        JSONArray inbox = TestApp.inbox(token(a));
        assertEquals(2, inbox.getJSONObject(inbox.length() - 1).getInt("type"));

        // Run through the task's raw type, execute() hands it a plain Object array.
        new SendPushTask(chat, "届いた？", TestApp.id(a), null).execute();
        // Waits for the push that the task sends directly, outside the activity's send button.
        TestApp.until(() -> TestApp.pushesTo(TestApp.id(a), "届いた？") == 1);
    }

    @Test
    public void sendFailsOffLineWarnsWhenStarsRunLowAndStopsAtNone() throws Exception {
        TestApp.signIn("節約太郎", 1);
        final JSONObject a = TestApp.createUser("節約A子", 2);
        // Nine earlier sends leave one star; the later assertions show that a single successful
        // send brings it to zero.
        for (int n = 0; n < 9; n++) TestApp.send(new UserSession().getToken(), TestApp.id(a), "前の" + n);
        final MailDetailActivity chat = TestApp.launch(MailDetailActivity.class, MailDetailActivity.createIntent(app, TestApp.user(a), false));
        final TextView input = (TextView) chat.findViewById(R.id.messageEt);

        // The offline send fails and shows the failure message, but the typed text stays so the
        // next tap resends it.
        TestApp.offline(() -> {
            input.setText("届かない");
            chat.onClickSendMessageBtn(null);
            TestApp.until(() -> chat.getString(R.string.mail_detail_send_failure).equals(message()));
        });
        assertEquals("届かない", input.getText().toString());

        // Retried online with the same text, the send spends the last star and shows the "soon
        // empty" warning.
        chat.onClickSendMessageBtn(null);
        TestApp.until(() -> chat.getString(R.string.mail_detail_star_soon_empty).equals(message()));
        assertEquals(0, UserSession.getCurrentUser().starNum.intValue());
        TestApp.until(() -> TestApp.pushesTo(TestApp.id(a), "届かない") == 1);

        input.setText("もう一通");
        chat.onClickSendMessageBtn(null);
        // With zero stars the send is refused at once with the "empty" alert, whose positive
        // button opens StoreActivity.
        assertEquals(chat.getString(R.string.mail_detail_star_empty), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(StoreActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // After waiting, the newest inbox entry is still the earlier text, which proves the
        // refused message never reached the server.
        TestApp.settle(300);
        JSONArray inbox = TestApp.inbox(token(a));
        assertEquals("届かない", inbox.getJSONObject(inbox.length() - 1).getString("message"));
    }

    @Test
    public void pollerStoresAnotherUsersMessageAndUpdatesOpenScreens() throws Exception {
        User me = TestApp.signIn("待つ太郎", 1);
        JSONObject a = TestApp.createUser("便りA子", 2);
        // Restarts the poller so that this test's signed-in user is the one being polled.
        TestApp.restartPoller(ContentPoller.class, null, ContentPoller::start);
        final TopTabActivity top = TestApp.launch(TopTabActivity.class, null);
        final MailDetailActivity chat = TestApp.launch(MailDetailActivity.class, MailDetailActivity.createIntent(app, TestApp.user(a), false));
        // A listener may leave from inside its own call, while the others are still being told.
        final List<Integer> heard = new ArrayList<>();
        ContentPoller.addListener(new ContentPoller.PollListener() {
            @Override
            public void onItemsReceived(ArrayList<Message> items) {
                heard.add(items.size());
                // Removes itself during its own notification; the poller has to finish notifying
                // the remaining listeners.
                ContentPoller.removeListener(this);
            }
        });
        TestApp.nextPoll();
        assertEquals(0, rows(chat));
        // The listener was called once for the empty poll, even with no items, and then removed
        // itself.
        assertEquals(1, heard.size());

        TestApp.send(token(a), me.id, "元気ですか");
        TestApp.nextPoll();
        // The poll stores A's message and the open chat adds it as a row without being reopened.
        TestApp.until(() -> rows(chat) == 1);
        assertEquals("元気ですか", dao.getMessages(TestApp.id(a)).get(0).text);
        TextView badge = (TextView) top.getTabByTag("TAB_MAIL").findViewById(R.id.view_top_tab_layout_unread_text);
        // The mail tab badge counts one unread sender.
        assertEquals("1", badge.getText().toString());
    }
}
