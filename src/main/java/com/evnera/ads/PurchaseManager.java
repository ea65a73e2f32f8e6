/*
 * Wraps a BillingClient for one activity and reports through PurchaseCallback: readiness after
 * setup, whether the product can be bought, and a completed purchase. The flow is: construct, get
 * onReadyChanged, optionally call queryPurchase, then call launchPurchase. The activity passes its
 * onActivityResult data to handleActivityResult. A finished purchase with a matching payload is
 * sent to the server by a loader, then the star count and the is_purchased flag are updated, and
 * only then is the purchase consumed. release disposes the client and mutes every later billing
 * answer.
 */
package com.evnera.ads;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evnera.R;
import com.evnera.a.loader.PaymentSendLoader;
import com.evnera.data.model.User;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.SimpleMessageDialog;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.billing.BillingClient;
import com.evnera.util.billing.BillingResult;
import com.evnera.util.billing.Inventory;
import com.evnera.util.billing.Purchase;

import org.apache.commons.lang3.RandomStringUtils;

import java.util.Collections;

/**
 * Buys the beginner bonus through the billing client. As on the store screen, a purchase that
 * goes through is sent to the server (product/send_android_payment) and consumed only after the
 * server has answered.
 */
public class PurchaseManager {

    public interface PurchaseCallback {
        public void onReadyChanged(boolean isReady);

        public void onPurchased();

        public void onExistingChecked(boolean hasPurchase);
    }

    private Activity activity;
    private PurchaseCallback callback;
    /**
     * Set to null by release, after which billing answers are ignored.
     */
    private BillingClient billingClient;
    private String payload;
    private int starNum;

    public PurchaseManager(Activity activity, PurchaseCallback callback) {
        this.activity = activity;
        this.callback = callback;
        billingClient = new BillingClient(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingClient.startSetup(new BillingClient.InitListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (billingClient == null) return;
                PurchaseManager.this.callback.onReadyChanged(result.isSuccess());
            }
        });
    }

    /**
     * Reports true when the product is on sale and not already owned.
     */
    public void queryPurchase(final String productId) {
        if (billingClient == null) return;
        billingClient.queryInventoryAsync(true, Collections.singletonList(productId), new BillingClient.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                if (billingClient == null) return;
                // Also false when the query fails, so a failure looks the same as an owned or
                // unknown product; for an owned product the price is present but getPurchase is
                // non-null, giving false.
                callback.onExistingChecked(result.isSuccess()
                        && inventory.getPriceInfo(productId) != null
                        && inventory.getPurchase(productId) == null);
            }
        });
    }

    /**
     * starNum is the bonus's star count, shown when the purchase is complete.
     */
    public void launchPurchase(String productId, int requestCode, int starNum) {
        if (billingClient == null) return;
        // Read by the success message after the server answers; a second launch before then
        // overwrites it.
        this.starNum = starNum;
        // A fresh 30-character payload for each launch; the finished purchase must carry the same
        // one.
        payload = RandomStringUtils.randomAlphanumeric(30);
        billingClient.launchPurchaseFlow(activity, productId, requestCode, new BillingClient.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                if (billingClient == null) return;
                // A failed flow ends with no callback.
                if (result.isFailure()) return;
                // A payload from another or an earlier launch drops the purchase without sending
                // or consuming it.
                if (!purchase.getDeveloperPayload().equals(payload)) return;
                sendPurchaseToServer(purchase);
            }
        }, payload);
    }

    /**
     * Only a call that both failed and returned no result is retried, as on the store screen.
     */
    private void sendPurchaseToServer(final Purchase purchase) {
        // The dialog stays up through the server call and is dismissed on the retry path or when
        // consumption finishes.
        ProgressDialogs.showMessageDialog(activity, activity.getString(R.string.progress_dialog_updating_now), false);
        // restartLoader with id 22 discards any earlier loader with that id, so each retry starts
        // a new request.
        activity.getLoaderManager().restartLoader(22, null, new LoaderManager.LoaderCallbacks<PaymentSendLoader.PaymentResult>() {
            @Override
            public Loader<PaymentSendLoader.PaymentResult> onCreateLoader(int id, Bundle args) {
                PaymentSendLoader paymentLoader = new PaymentSendLoader(activity, purchase.getSku(),
                        purchase.getToken(), purchase.getDeveloperPayload());
                // forceLoad starts the request at once.
                paymentLoader.forceLoad();
                return paymentLoader;
            }

            @Override
            public void onLoadFinished(Loader<PaymentSendLoader.PaymentResult> loader, PaymentSendLoader.PaymentResult res) {
                // Destroyed first so the LoaderManager does not deliver this result a second time.
                activity.getLoaderManager().destroyLoader(22);
                if (billingClient == null) return;
                // A failure that came with a server result is not retried; it goes on to the
                // update and consumption.
                if (!res.success && !res.hasResult) {
                    ProgressDialogs.dismissMessageDialog();
                    SimpleMessageDialog dialog = new SimpleMessageDialog(activity,
                            activity.getString(R.string.dialog_failed_add_star_title),
                            activity.getString(R.string.dialog_failed_add_star_message),
                            activity.getString(R.string.button_common_retry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retries with the same purchase; the dialog can't be
                                    // cancelled, so retry is the only way out of it.
                                    sendPurchaseToServer(purchase);
                                }
                            });
                    dialog.setCancelable(false);
                    dialog.show();
                    return;
                }

                // Null leaves the cached star count unchanged.
                if (res.updatedStarNum != null) {
                    User currentUser = UserSession.getCurrentUser();
                    currentUser.starNum = res.updatedStarNum;
                    UserSession.setCurrentUser(currentUser);
                }
                // Set before consumption, so it stays true even when consuming fails.
                SharedPreferences.Editor editor = activity.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE).edit();
                editor.putBoolean("is_purchased", true);
                editor.apply();

                billingClient.consumeAsync(purchase, new BillingClient.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, BillingResult result) {
                        ProgressDialogs.dismissMessageDialog();
                        // Response 8 (not owned) means it was consumed already, as on the store screen.
                        if (result.isSuccess() || result.getResponse() == 8) {
                            new ErrorDialogBuilder(activity, "",
                                    activity.getString(R.string.store_success_add_star, String.valueOf(starNum)),
                                    null).show();
                            // Other consume errors only dismiss the progress dialog, with no
                            // message and no callback.
                            callback.onPurchased();
                        }
                    }
                });
            }

            @Override
            public void onLoaderReset(Loader<PaymentSendLoader.PaymentResult> loader) {
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // After release, the result is reported as not handled.
        if (billingClient == null) return false;
        return billingClient.handleActivityResult(requestCode, resultCode, data);
    }

    public void release() {
        // A second call finds null and does nothing.
        if (billingClient != null) billingClient.dispose();
        billingClient = null;
    }
}
