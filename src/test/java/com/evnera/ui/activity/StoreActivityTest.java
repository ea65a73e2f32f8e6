/*
 * Drives the store screen under Robolectric and checks plan labels, an approved purchase, an
 * unpaid answer and the replay of a purchase that was never reported. Each test signs in a new
 * user, whose balance starts at 10 stars as the unpaid test shows, and opens the store through
 * open(), which waits for the product list before any row is touched. A purchase goes through only
 * when BillingClient.approveNextPurchase() is called before the row click. Results are read back
 * from three places that must agree: the server's payment list and profile, the shared
 * preferences, and the session user.
 */
package com.evnera.ui.activity;

import static com.evnera.TestApp.mine;
import static com.evnera.TestApp.prefs;
import static com.evnera.ui.activity.ScreenChecks.next;
import static com.evnera.ui.activity.ScreenChecks.ok;
import static com.evnera.ui.activity.ScreenChecks.showing;
import static com.evnera.ui.activity.ScreenChecks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.CallPoller;
import com.evnera.ads.UserSession;
import com.evnera.data.model.User;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.billing.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    /** The store holds call polling off until it is closed; a new process starts with it on. */
    @After
    public void pollingBackOn() {
        // Runs after every test, passed or failed, so a store left open cannot leave polling off
        // for the tests that follow.
        CallPoller.getInstance().setEnabled(true);
    }

    private static StoreActivity open() {
        StoreActivity activity = TestApp.launch(StoreActivity.class, null);
        // Plan rows are read only once product_layout is visible, which is when the products have
        // loaded.
        TestApp.until(() -> activity.findViewById(R.id.product_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void plansShowPricesAndAnApprovedPurchaseIsCreditedAndConsumed() throws Exception {
        User me = TestApp.signIn("購入者", 1);
        CustomApplication.setInviteeRewardMessage("招待コードを登録するとスターがもらえます。");
        StoreActivity activity = open();
        View plan7 = activity.findViewById(R.id.plan7Row);
        // Plan 7's row shows stars and price, and its bonus line shows the saving and the price
        // per star; the row uses the full-width yen sign and the bonus line the narrow one.
        assertEquals("★1200 → ￥10,000", ((TextView) plan7.findViewById(R.id.descriptionTv)).getText().toString());
        assertEquals("¥4,400お得!! (★1あたり¥8)", ((TextView) plan7.findViewById(R.id.bonusTv)).getText().toString());
        assertEquals("期間限定！スター1.5倍キャンペーン中", text(activity, R.id.campaignTv));
        // The invitee reward line becomes visible later than the product list, so it needs its own
        // wait.
        TestApp.until(() -> activity.findViewById(R.id.canGetInviteeRewardTextView).getVisibility() == View.VISIBLE);
        assertEquals("招待コードを登録するとスターがもらえます。", text(activity, R.id.canGetInviteeRewardTextView));

        activity.onClickHowToUseStoreCard(null);
        // peek leaves the intent queued, so next(activity) still sees the same launch, and the
        // captured intent then starts the card screen.
        Intent card = shadowOf(activity).peekNextStartedActivity();
        assertEquals(".ui.activity.HowToUseStoreCardActivity", next(activity));
        Robolectric.buildActivity(HowToUseStoreCardActivity.class, card).setup();
        activity.onClickPriceDescriptionBtn(null);
        assertEquals(".ui.activity.PriceDescriptionActivity", next(activity));

        // Approval must be armed before the click; the unpaid test below clicks without it.
        BillingClient.approveNextPurchase();
        activity.findViewById(R.id.plan2Row).performClick();
        // Plan 2 adds 30 stars, so the starting 10 becomes 40 on the server, in the session user
        // and in the star label.
        TestApp.until(() -> showing(activity.getString(R.string.store_success_add_star, "30")));
        assertEquals(40, mine().getInt("star_num"));
        assertEquals(1, TestApp.payments(me.id).size());
        assertEquals(40, UserSession.getCurrentUser().starNum.intValue());
        assertEquals("40", text(activity, R.id.starNumTv));
        assertTrue(prefs().getBoolean("is_purchased", false));
        // The default here is true, so this passes only if the flag was written as false, not
        // merely left absent.
        assertFalse(prefs().getBoolean("is_purchase_uncompleted", true));
        // Closing the success dialog finishes the store after a purchase.
        ok();
        assertTrue(activity.isFinishing());
        // A fresh store must not offer the consumed purchase again; 200 ms gives either replay
        // dialog time to show.
        StoreActivity again = open();
        TestApp.settle(200);
        assertFalse(showing(again.getString(R.string.store_have_untreated_data)) || showing(again.getString(R.string.store_untreated_confirm_end)));
    }

    @Test
    public void aPurchaseTheStoreAnswersUnpaidCreditsNothing() throws Exception {
        User me = TestApp.signIn("未払い", 1);
        StoreActivity activity = open();
        // No approval was armed, so this purchase is answered unpaid.
        activity.findViewById(R.id.plan7Row).performClick();

        assertEquals(10, mine().getInt("star_num"));
        assertTrue(TestApp.payments(me.id).isEmpty());
        // With default false, an absent flag passes too; the store must not mark this purchase
        // unfinished.
        assertFalse(prefs().getBoolean("is_purchase_uncompleted", false));
        assertFalse(prefs().getBoolean("is_purchased", false));
        // Unlike the approved purchase, the store stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPurchaseLeftUnconsumedIsReplayedOnTheNextOpenOnlyOnce() throws Exception {
        User me = TestApp.signIn("再送", 1);
        // Built through a controller so the screen can be torn down right after the purchase
        // starts.
        ActivityController<StoreActivity> killed = Robolectric.buildActivity(StoreActivity.class).setup();
        TestApp.until(() -> killed.get().findViewById(R.id.product_layout).getVisibility() == View.VISIBLE);
        BillingClient.approveNextPurchase();
        killed.get().findViewById(R.id.plan3Row).performClick();
        // Destroyed straight after the click; after 200 ms the server still has no payment, so the
        // approved purchase was never reported.
        killed.pause().stop().destroy();
        TestApp.settle(200);
        assertTrue(TestApp.payments(me.id).isEmpty());

        StoreActivity activity = open();
        // The next store finds it: the first dialog offers to process it, the second confirms the
        // end.
        TestApp.until(() -> showing(activity.getString(R.string.store_have_untreated_data)));
        ok();
        TestApp.until(() -> showing(activity.getString(R.string.store_untreated_confirm_end)));
        ok();
        // A replayed purchase leaves the store open, unlike the direct purchase above.
        assertFalse(activity.isFinishing());
        // Plan 3 adds 55 stars: 10 + 55 = 65, recorded as one payment.
        assertEquals(65, mine().getInt("star_num"));
        assertEquals(1, TestApp.payments(me.id).size());

        StoreActivity later = open();
        TestApp.settle(300);
        // A third open after 300 ms still has one payment and no dialog, so the replay runs only
        // once.
        assertEquals(1, TestApp.payments(me.id).size());
        assertFalse(showing(later.getString(R.string.store_have_untreated_data)) || showing(later.getString(R.string.store_untreated_confirm_end)));
    }
}
