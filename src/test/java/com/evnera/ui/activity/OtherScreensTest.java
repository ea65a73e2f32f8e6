/*
 * Drives the footprint list, the invite screen and the web page screen against the test server
 * through Robolectric. Each test signs a fresh user in through TestApp, launches a screen, and
 * polls with TestApp.until until the asynchronous loads land. The footprint tests seed visits from
 * other users, then read the list's adapter and the next started activity. The invite test fetches
 * the invitation code from the server first and compares it with what the screen shows and copies.
 * The web test calls the page's WebViewClient directly to check where each kind of link is routed.
 */
package com.evnera.ui.activity;

import static com.evnera.ui.activity.ScreenChecks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.UserSession;
import com.evnera.data.model.FootPrint;
import com.evnera.data.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Footprints, inviting a friend, the web page and the small screens around them. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * The application context, used here only to reach the clipboard service that the invite
     * screen writes to.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void footprintsPageOnScrollAndOpenTheVisitor() throws Exception {
        User me = TestApp.signIn("足あと", 2);
        // Twenty-three visits are more than the first page of 20, so the rest must arrive on
        // scroll; visitors are listed newest first, so 訪問者23 sits at index 0.
        for (int n = 1; n <= 23; n++) {
            JSONObject visitor = TestApp.createUser("訪問者" + n, 1);
            TestApp.visit(visitor.getString("user_token"), me.id);
        }
        FootPrintActivity activity = TestApp.launch(FootPrintActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.foot_print_list);
        TestApp.until(() -> list.getAdapter().getCount() >= 20);
        assertEquals("訪問者23", visitor(list, 0).username);

        // Selecting row 19, the last of the first page, triggers the next load; the count leaves
        // out the loading footer, so 23 means the remaining three visits arrived.
        list.setSelection(19);
        TestApp.until(() -> list.getCount() - list.getFooterViewsCount() == 23);
        assertEquals("訪問者1", visitor(list, 22).username);

        // Clicking the oldest visitor starts UserActivity and passes that visitor as the
        // Serializable "user" extra.
        list.performItemClick(null, 22, 22);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("訪問者1", ((User) profile.getSerializableExtra("user")).username);
    }

    /**
     * Reads the FootPrint at a list position and returns the visitor it holds.
     */
    private static User visitor(ListView list, int position) {
        return ((FootPrint) list.getItemAtPosition(position)).user;
    }

    @Test
    public void noFootprintsAndAFailedLoadShowTheirTexts() throws Exception {
        TestApp.signIn("足あとなし", 1);
        FootPrintActivity empty = TestApp.launch(FootPrintActivity.class, null);
        // A user with no visits gets the error area with the empty text, and no retry button,
        // because nothing failed.
        TestApp.until(() -> empty.findViewById(R.id.foot_print_error_area).getVisibility() == View.VISIBLE);
        assertEquals(empty.getString(R.string.foot_print_empty_text), text(empty, R.id.foot_print_error_text));
        assertEquals(View.GONE, empty.findViewById(R.id.foot_print_retry_button).getVisibility());

        // Once the saved token is replaced, the next screen's load fails, so the retry button and
        // the connection-error text show instead of the empty text.
        new UserSession().saveToken("000000000");
        FootPrintActivity failed = TestApp.launch(FootPrintActivity.class, null);
        TestApp.until(() -> failed.findViewById(R.id.foot_print_retry_button).getVisibility() == View.VISIBLE);
        assertEquals(failed.getString(R.string.foot_print_connection_error), text(failed, R.id.foot_print_error_text));
    }

    @Test
    public void inviteFromOptionsShowsAndCopiesTheCodeAndMailText() throws Exception {
        TestApp.signIn("招待者", 1);
        // The code is read from the server before the screen opens, so the screen must show this
        // same code.
        JSONObject code = TestApp.post("user/get_invitation_code/", new UserSession().getToken(), "{}");
        OptionActivity options = TestApp.launch(OptionActivity.class, null);
        options.findViewById(R.id.invitationBannerMessage).performClick();
        // The banner click may start the invite screen later, so the test waits for the intent and
        // builds the activity from it to keep its extras.
        TestApp.until(() -> shadowOf(options).peekNextStartedActivity() != null);
        InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class,
                shadowOf(options).getNextStartedActivity()).setup().get();
        String shown = text(invite, R.id.invitationCode);
        // The code is shown in three space-separated groups of three word characters; removing the
        // spaces must give the server's code back.
        assertTrue(shown.matches("\\w{3} \\w{3} \\w{3}"));
        assertEquals(code.getString("invitation_code"), shown.replace(" ", ""));
        assertEquals(code.getJSONObject("messages").getString("mail_message"), text(invite, R.id.mailMessage));
        assertTrue(text(invite, R.id.mailMessage).contains(code.getString("invitation_code")));

        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the spaced form on the clipboard, and the server must still accept that
        // spaced value when another user registers it.
        invite.onClickInviteCode(null);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(shown, copied);
        JSONObject friend = TestApp.createUser("友達", 2);
        assertEquals(200, TestApp.post("user/register_invitation_code/", friend.getString("user_token"),
                "{\"invitation_code\":\"" + copied + "\"}").getInt("result_code"));
        // The copy button puts the mail message, not the code, on the clipboard and shows the
        // copied toast.
        invite.onClickCopyBtn(null);
        assertEquals(text(invite, R.id.mailMessage), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(invite.getString(R.string.activity_invite_friend_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageRoutesAppLinksToProfileAndStore() throws Exception {
        TestApp.signIn("ウェブ", 1);
        JSONObject someone = TestApp.createUser("リンク先", 2);
        WebViewActivity web = TestApp.launch(WebViewActivity.class, new Intent()
                .putExtra("EXTRA_URL", "https://service.example/guide").putExtra("EXTRA_TITLE", "使い方ガイド"));
        assertEquals("使い方ガイド", text(web, R.id.nameTv));
        WebView view = (WebView) web.findViewById(R.id.webView);
        // Taking the client from the shadow lets links be fed to it directly, without loading any
        // page.
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The user-detail link returns true and starts a profile intent; launching that intent
        // must load the linked user's name.
        assertTrue(client.shouldOverrideUrlLoading(view, "starbee-app://user-detail?id=" + TestApp.id(someone)));
        Intent profile = shadowOf(web).getNextStartedActivity();
        UserActivity user = TestApp.launch(UserActivity.class, profile);
        TestApp.until(() -> "リンク先".equals(text(user, R.id.nameTv)));

        // The store link opens StoreActivity, the http-prefixed custom scheme is passed on as a
        // plain http data URI, and a normal https link returns false, so the WebView loads it
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "starbee-app://store?id=com.evnera.product.plan1"));
        assertEquals(StoreActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(view, "starbee-http://service.example/news"));
        assertEquals("http://service.example/news", shadowOf(web).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(view, "https://service.example/other"));
        // A link that no installed app takes leaves the page as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, so returning true here shows the client absorbs that failure.
        assertTrue(client.shouldOverrideUrlLoading(view, "nowhere://page"));
    }
}
