/*
 * Runs a store screen that sells seven star plans through an in-app billing client and a server.
 * On create it checks the session user, wires up the plan rows and starts billing setup. When
 * setup succeeds it loads the server product list and the campaign text, then queries billing
 * inventory for prices and owned purchases, and only then shows the rows. A purchase goes from a
 * row tap to launchPurchaseFlow, then to a payload check, then to a server call through a loader,
 * and only after the server answers is it consumed; a shared preference flag marks the gap between
 * sending and consuming. An owned but unconsumed purchase found in inventory is kept as
 * pendingPurchase and re-sent, which changes the dialogs and keeps the screen open afterwards.
 */
package com.evnera.ui.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.loader.CampaignLoader;
import com.evnera.a.loader.PaymentSendLoader;
import com.evnera.a.loader.ProductListLoader;
import com.evnera.a.loader.UserShowLoader;
import com.evnera.ads.UserSession;
import com.evnera.data.model.StoreProduct;
import com.evnera.data.model.User;
import com.evnera.ui.customview.StoreActivityRow;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.SimpleMessageDialog;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.billing.BillingClient;
import com.evnera.util.billing.BillingResult;
import com.evnera.util.billing.Inventory;
import com.evnera.util.billing.PriceInfo;
import com.evnera.util.billing.Purchase;
import com.evnera.ads.CallPoller;
import com.evnera.ads.AdjustTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for all seven plan rows, so every tap arrives in onProductSelected.
 */
public class StoreActivity extends AppCompatActivity implements StoreActivityRow.OnProductSelectListener {
    private final static String LOG_TAG = "StoreActivity";

    /**
     * Created in onCreate and set to null in onDestroy after dispose; the billing callbacks and
     * onActivityResult test it for null so they stop once the activity is destroyed.
     */
    BillingClient iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Call polling is off for as long as the store is open. The finish() override turns it back
        // on.
        CallPoller.getInstance().setEnabled(false);
        setContentView(R.layout.activity_store);

        User user = UserSession.getCurrentUser();
        // Without a session user, onCreate returns before any view lookup or billing setup, so
        // every view and billing field stays null; showUserInfoError then closes the screen.
        if (user == null) {
            showUserInfoError();
            return;
        }

        TextView invitationBannerMessage = findViewById(R.id.invitationBannerMessage);
        // The banner text from the application is rendered as HTML, so markup in it shows as
        // styling.
        invitationBannerMessage.setText(Html.fromHtml(CustomApplication.getInvitationBannerMessage()));

        // The invitee reward line stays hidden unless loadInviteeReward later reports that the
        // user can get the reward.
        inviteeRewardTextView = findViewById(R.id.canGetInviteeRewardTextView);
        inviteeRewardTextView.setVisibility(View.GONE);
        loadInviteeReward();

        campaignTv = findViewById(R.id.campaignTv);
        productLayout = findViewById(R.id.product_layout);
        starNumTv = findViewById(R.id.starNumTv);
        planRow1 = (StoreActivityRow) findViewById(R.id.plan1Row);
        planRow2 = (StoreActivityRow) findViewById(R.id.plan2Row);
        planRow3 = (StoreActivityRow) findViewById(R.id.plan3Row);
        planRow4 = (StoreActivityRow) findViewById(R.id.plan4Row);
        planRow5 = (StoreActivityRow) findViewById(R.id.plan5Row);
        planRow6 = (StoreActivityRow) findViewById(R.id.plan6Row);
        planRow7 = (StoreActivityRow) findViewById(R.id.plan7Row);

        // All rows share this activity as listener; onProductSelected tells them apart by view id.
        planRow1.setOnProductSelectListener(this);
        planRow2.setOnProductSelectListener(this);
        planRow3.setOnProductSelectListener(this);
        planRow4.setOnProductSelectListener(this);
        planRow5.setOnProductSelectListener(this);
        planRow6.setOnProductSelectListener(this);
        planRow7.setOnProductSelectListener(this);

        //ダウンロードが終わるまでプロダクトリストには触らせない。
        productLayout.setVisibility(View.INVISIBLE);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        Log.d(LOG_TAG, "Creating IAB helper.");
        // The key string is passed to BillingClient when it is created.
        iabHelper = new BillingClient(this, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(true);

        //ダウンロードダイアログを出す
        ProgressDialogs.showDownloadDialog(this, false);

        // The download dialog shown just before this is dismissed only in the inventory callback
        // inside loadProducts, on both its success and failure paths.
        Log.d(LOG_TAG, "Starting setup.");
        // Setup runs asynchronously; products and campaign are loaded only from its callback, so
        // the inventory query never runs on a helper that has not been set up.
        iabHelper.startSetup(new BillingClient.InitListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(LOG_TAG, "Setup finished.");

                // A failed setup shows an API error dialog whose button closes the screen.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    ErrorDialogBuilder.createApiErrorDialog(StoreActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                    return;
                }

                // A null helper means onDestroy ran while setup was still pending, so the screen
                // is closed the same way as on failure.
                if (iabHelper == null) {
                    ErrorDialogBuilder.createApiErrorDialog(StoreActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                    return;
                }

                // loadProducts starts the inventory query once the server list arrives, while
                // loadCampaign only fills the campaign text, so the two are independent.
                loadProducts();
                loadCampaign();
            }
        });
    }

    /**
     * Handles the result of a launched purchase: it stops quietly on destroy, on a failed result
     * or on a payload that does not match the last generated one, and otherwise sends the purchase
     * to the server and reports it to analytics.
     */
    BillingClient.OnPurchaseFinishedListener purchaseFinishedListener = new BillingClient.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            if (!isPayloadValid(purchase)) {
                return;
            }

            // The server call is asynchronous, so consumeProduct below runs before the server
            // answers; the real consumption happens later, from the loader callback in
            // sendPurchaseToServer.
            sendPurchaseToServer(purchase);

            consumeProduct(purchase.getSku());
        }
    };

    /**
     * A fresh payload is generated for each flow and kept in the payload field, so only the most
     * recent flow can pass isPayloadValid. The request code 10001 is given to iabHelper, and
     * results that reach onActivityResult go to iabHelper.handleActivityResult first.
     */
    private void startPurchaseFlow(String productId) {
        String payload = generatePayload();
        iabHelper.launchPurchaseFlow(this, productId, 10001, purchaseFinishedListener, payload);
    }

    /**
     * Ends the purchase sequence after consumption, whether it came from a new purchase or from a
     * recovered pendingPurchase; the dialog text and whether the screen closes both depend on
     * pendingPurchase.
     */
    BillingClient.OnConsumeFinishedListener consumeFinishedListener = new BillingClient.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, BillingResult result) {
            Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Dismisses the progress dialog shown by sendPurchaseToServer or by the retry button
            // below.
            ProgressDialogs.dismissMessageDialog();
            // A result with response code 8 is handled the same as a success, so the flag is
            // cleared and the success dialog is shown.
            if (result.isSuccess() || result.getResponse() == 8) {
                //成功時はSharedPrefのフラグをオフにする
                SharedPreferences sp = getSharedPreferences("postme_pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Clearing the flag here means a later visit with no owned purchase will not show
                // the recovery confirmation.
                editor.putBoolean("is_purchase_uncompleted", false);
                editor.apply();

                Log.d(LOG_TAG, "Consumption finished\uff1asuccess.");

                // The star count comes from getStarAmount; for example, a plan3 purchase with
                // planProduct3.starNum of 50 puts "50" into the message, and an unknown product id
                // puts "0".
                ErrorDialogBuilder dialog = new ErrorDialogBuilder(StoreActivity.this, "",
                        getString(pendingPurchase != null ? R.string.store_untreated_confirm_end : R.string.store_success_add_star,
                                String.valueOf(getStarAmount(purchase.getSku()))),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new purchase closes the store on OK, while a recovered
                                // purchase leaves the store open; pendingPurchase must be checked
                                // before it is cleared on the next line.
                                if (pendingPurchase == null) {
                                    finish();
                                }
                                pendingPurchase = null;
                            }
                        }
                );
                // Not cancelable, so the user must press the button and the close-or-stay decision
                // always runs.
                dialog.setCancelable(false);
                dialog.show();
            } else {
                Log.d(LOG_TAG, "Consumption finished\uff1afailed.");

                // On failure the flag stays set, so the purchase is still treated as incomplete
                // until a consume succeeds.
                SimpleMessageDialog dialog = new SimpleMessageDialog(StoreActivity.this, "",
                        getString(pendingPurchase != null ? R.string.store_failure_untreated_confirm : R.string.store_failure_add_star),
                        getString(R.string.button_common_retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressDialogs.showMessageDialog(StoreActivity.this, getString(R.string.progress_dialog_updating_now), false);
                                // The retry consumes the same purchase with this same listener, so
                                // the user can retry until it succeeds; the progress dialog shown
                                // just before is dismissed again at the top of the callback.
                                iabHelper.consumeAsync(purchase, consumeFinishedListener);
                            }
                        }
                );
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    };

    /**
     * Sends a purchase to the server and consumes it only after the server responds. The flag is
     * set first so that, if the app stops between this point and the consumption, a later visit
     * can tell that a purchase was left unfinished. Loader id 22 is restarted on every call, so
     * each retry builds a new PaymentSendLoader with this purchase's values.
     */
    private void sendPurchaseToServer(final Purchase purchase) {
        //消費が完了する前にSharedPrefのフラグをオンにする
        SharedPreferences sp = getSharedPreferences("postme_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("is_purchase_uncompleted", true);
        editor.apply();

        ProgressDialogs.showMessageDialog(this, getString(R.string.progress_dialog_updating_now), false);

        final String productId = purchase.getSku();
        final String purchaseToken = purchase.getToken();
        final String developerPayload = purchase.getDeveloperPayload();
        // restartLoader replaces any earlier loader with id 22, so the callback always belongs to
        // the purchase passed to this call.
        getLoaderManager().restartLoader(22, null, new LoaderManager.LoaderCallbacks<PaymentSendLoader.PaymentResult>() {
            PaymentSendLoader paymentLoader;

            public Loader<PaymentSendLoader.PaymentResult> onCreateLoader(int id, Bundle args) {
                /* APIコール */
                paymentLoader = new PaymentSendLoader(StoreActivity.this, productId, purchaseToken, developerPayload);
                // forceLoad starts the request at once when the loader is created.
                paymentLoader.forceLoad();
                return paymentLoader;
            }

            public void onLoadFinished(Loader<PaymentSendLoader.PaymentResult> loader, PaymentSendLoader.PaymentResult res) {
                // The loader is destroyed once it has finished, so a retry gets a fresh request
                // and not a cached result.
                getLoaderManager().destroyLoader(22);
                Log.d(LOG_TAG, "ProductSendPaymentLoader finished. succeeded = " + res.success + ", isAccessStarbeeServer = " + res.hasResult);

                // Only a response with both success and hasResult false counts as a failure; a
                // response with hasResult true goes on to consumption even when success is false.
                if (!res.success && !res.hasResult) {
                    ProgressDialogs.dismissMessageDialog();
                    SimpleMessageDialog dialog = new SimpleMessageDialog(StoreActivity.this,
                            getString(pendingPurchase != null ? R.string.dialog_failed_untreated_title : R.string.dialog_failed_add_star_title),
                            getString(R.string.dialog_failed_add_star_message),
                            getString(R.string.button_common_retry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The retry goes through the whole method again, which sets
                                    // the flag again, shows the progress dialog and restarts
                                    // loader 22 with the same purchase.
                                    sendPurchaseToServer(purchase);
                                }
                            }
                    );
                    dialog.setCancelable(false);
                    dialog.show();
                    return;
                }

                // If the server sends no updated count, the session user and the counter on screen
                // stay as they were.
                if (res.updatedStarNum != null) {
                    // The session user is read back, changed and stored again, so UserSession
                    // keeps the new star count for onResume and other screens.
                    User currentUser = UserSession.getCurrentUser();
                    currentUser.starNum = res.updatedStarNum;
                    UserSession.setCurrentUser(currentUser);
                    starNumTv.setText(String.valueOf(res.updatedStarNum));
                }

                SharedPreferences sp = getSharedPreferences("postme_pref", MODE_PRIVATE);
                // The is_purchased flag is set on the first purchase that reaches the server and
                // is never cleared here.
                boolean isPurchased = sp.getBoolean("is_purchased", false);
                if (!isPurchased) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("is_purchased", true);
                    editor.apply();
                }
                // Consumption runs only after the server has answered; consumeFinishedListener
                // then dismisses the progress dialog and shows the result.
                iabHelper.consumeAsync(purchase, consumeFinishedListener);
                // After any purchase reaches the server, the invitee reward line is hidden for the
                // rest of this visit.
                inviteeRewardTextView.setVisibility(View.GONE);
            }

            public void onLoaderReset(Loader<PaymentSendLoader.PaymentResult> loader) {
            }
        });
    }

    /**
     * Does not consume anything; it reports the price of the matching plan product to
     * AdjustTracker. An unknown product id reports nothing. It relies on loadProducts having
     * filled the planProduct fields, since it reads their price directly.
     */
    private void consumeProduct(String productId) {
        if (productId.equals("com.evnera.product.plan1")) {
            AdjustTracker.trackPurchase1(planProduct1.price);
        } else if (productId.equals("com.evnera.product.plan2")) {
            AdjustTracker.trackPurchase2(planProduct2.price);
        } else if (productId.equals("com.evnera.product.plan3")) {
            AdjustTracker.trackPurchase3(planProduct3.price);
        } else if (productId.equals("com.evnera.product.plan4")) {
            AdjustTracker.trackPurchase4(planProduct4.price);
        } else if (productId.equals("com.evnera.product.plan5")) {
            AdjustTracker.trackPurchase5(planProduct5.price);
        } else if (productId.equals("com.evnera.product.plan6")) {
            AdjustTracker.trackPurchase6(planProduct6.price);
        } else if (productId.equals("com.evnera.product.plan7")) {
            AdjustTracker.trackPurchase7(planProduct7.price);
        }
    }

    /**
     * Looks up the star count of the plan that matches the product id. It returns 0 for an unknown
     * id, and also returns 0 when the matching planProduct field is still null, because the
     * exception is caught.
     */
    private int getStarAmount(String productId) {
        int starAmount = 0;
        try {

            if (productId.equals("com.evnera.product.plan1")) {
                starAmount = planProduct1.starNum;
            } else if (productId.equals("com.evnera.product.plan2")) {
                starAmount = planProduct2.starNum;
            } else if (productId.equals("com.evnera.product.plan3")) {
                starAmount = planProduct3.starNum;
            } else if (productId.equals("com.evnera.product.plan4")) {
                starAmount = planProduct4.starNum;
            } else if (productId.equals("com.evnera.product.plan5")) {
                starAmount = planProduct5.starNum;
            } else if (productId.equals("com.evnera.product.plan6")) {
                starAmount = planProduct6.starNum;
            } else if (productId.equals("com.evnera.product.plan7")) {
                starAmount = planProduct7.starNum;
            }
        } catch (Exception e) {
        }

        return starAmount;
    }

    /**
     * Loader 18 is restarted on every call and asks UserShowLoader for the user with a null
     * argument. A failed result changes nothing; on success the session user is replaced and the
     * reward line is shown only when canGetInviteeReward is true.
     */
    private void loadInviteeReward() {
        getLoaderManager().restartLoader(18, null,
                new LoaderManager.LoaderCallbacks<UserShowLoader.UserShowResult>() {
                    public Loader<UserShowLoader.UserShowResult> onCreateLoader(int id, Bundle args) {
                        return new UserShowLoader(StoreActivity.this, null);
                    }

                    public void onLoadFinished(Loader<UserShowLoader.UserShowResult> loader, UserShowLoader.UserShowResult res) {
                        if (!res.success) {
                            return;
                        }

                        UserSession.setCurrentUser(res.user);
                        // A null canGetInviteeReward counts as false, so the line stays hidden.
                        boolean canGetInviteeReward = res.canGetInviteeReward != null && res.canGetInviteeReward;
                        if (canGetInviteeReward) {
                            inviteeRewardTextView.setVisibility(View.VISIBLE);
                            inviteeRewardTextView.setText(CustomApplication.getInviteeRewardMessage());
                        }
                    }

                    public void onLoaderReset(Loader<UserShowLoader.UserShowResult> loader) {
                    }
                });
    }

    /**
     * Loader 20 fetches the campaign text; a failed fetch hides the text view, and a successful
     * one shows the description.
     */
    private void loadCampaign() {
        getLoaderManager().initLoader(20, null,
                new LoaderManager.LoaderCallbacks<CampaignLoader.CampaignResult>() {
                    public Loader<CampaignLoader.CampaignResult> onCreateLoader(int id, Bundle args) {
                        return new CampaignLoader(StoreActivity.this);
                    }

                    public void onLoadFinished(Loader<CampaignLoader.CampaignResult> loader, CampaignLoader.CampaignResult res) {
                        // Destroying the finished loader means a later initLoader with id 20
                        // creates a new loader instead of handing back the old result.
                        getLoaderManager().destroyLoader(20);
                        if (!res.success) {
                            campaignTv.setVisibility(View.GONE);
                            return;
                        }

                        campaignTv.setVisibility(View.VISIBLE);
                        campaignTv.setText(res.description);
                    }

                    public void onLoaderReset(Loader<CampaignLoader.CampaignResult> loader) {
                    }
                });
    }

    /**
     * Fetches the server product list into the seven planProduct fields, then asks billing for the
     * prices and owned purchases of the same seven ids. It fills the rows and looks for an
     * unfinished purchase. Any failure along this path shows an API error dialog that closes the
     * screen.
     */
    private void loadProducts() {
        getLoaderManager().initLoader(21, null, new LoaderManager.LoaderCallbacks<ProductListLoader.ProductListResult>() {
            public Loader<ProductListLoader.ProductListResult> onCreateLoader(int id, Bundle args) {
                return new ProductListLoader(StoreActivity.this);
            }

            public void onLoadFinished(Loader<ProductListLoader.ProductListResult> loader, ProductListLoader.ProductListResult res) {
                // The finished loader 21 is destroyed for the same reason as the campaign loader,
                // so its result is used only once.
                getLoaderManager().destroyLoader(21);
                if (!res.success) {
                    ErrorDialogBuilder.createApiErrorDialog(StoreActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                    return;
                }

                // Products are matched by googlePlayProductId, and ids outside the seven plans are
                // ignored. If an id appears twice, the later entry wins. A plan missing from the
                // list leaves its field null, which makes the row setup below throw and land in
                // the catch.
                for (StoreProduct product : res.products) {
                    if (product.googlePlayProductId.equals("com.evnera.product.plan1")) {
                        planProduct1 = product;
                    } else if (product.googlePlayProductId.equals("com.evnera.product.plan2")) {
                        planProduct2 = product;
                    } else if (product.googlePlayProductId.equals("com.evnera.product.plan3")) {
                        planProduct3 = product;
                    } else if (product.googlePlayProductId.equals("com.evnera.product.plan4")) {
                        planProduct4 = product;
                    } else if (product.googlePlayProductId.equals("com.evnera.product.plan5")) {
                        planProduct5 = product;
                    } else if (product.googlePlayProductId.equals("com.evnera.product.plan6")) {
                        planProduct6 = product;
                    } else if (product.googlePlayProductId.equals("com.evnera.product.plan7")) {
                        planProduct7 = product;
                    }
                }

                List<String> additionalSkuList = new ArrayList<String>();
                additionalSkuList.add("com.evnera.product.plan1");
                additionalSkuList.add("com.evnera.product.plan2");
                additionalSkuList.add("com.evnera.product.plan3");
                additionalSkuList.add("com.evnera.product.plan4");
                additionalSkuList.add("com.evnera.product.plan5");
                additionalSkuList.add("com.evnera.product.plan6");
                additionalSkuList.add("com.evnera.product.plan7");

                // The list names all seven plan ids, so inventory can answer with prices and owned
                // purchases for each of them.
                iabHelper.queryInventoryAsync(true, additionalSkuList, new BillingClient.InventoryListener() {
                    @Override
                    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                        // On a failed query the download dialog is dismissed before the error
                        // dialog, so the two dialogs are not shown together.
                        if (result.isFailure()) {
                            ProgressDialogs.dismissDownloadDialog();
                            ErrorDialogBuilder.createApiErrorDialog(StoreActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                            return;
                        }

                        // Any exception in this block, for example from a null planProduct or a
                        // missing price, dismisses the download dialog and shows the closing error
                        // dialog.
                        try {
                            planDetails1 = inventory.getPriceInfo("com.evnera.product.plan1");
                            planDetails2 = inventory.getPriceInfo("com.evnera.product.plan2");
                            planDetails3 = inventory.getPriceInfo("com.evnera.product.plan3");
                            planDetails4 = inventory.getPriceInfo("com.evnera.product.plan4");
                            planDetails5 = inventory.getPriceInfo("com.evnera.product.plan5");
                            planDetails6 = inventory.getPriceInfo("com.evnera.product.plan6");
                            planDetails7 = inventory.getPriceInfo("com.evnera.product.plan7");

                            // plan1
                            planRow1.setImage(StoreActivityRow.StarPlan.PLAN_1);
                            planRow1.setDescription(planProduct1.starNum, planDetails1);
                            // Each row's bonus is computed against plan1 as the base, so plan1 is
                            // compared with itself.
                            planRow1.setBonus(planProduct1, planDetails1, planProduct1, planDetails1);

                            // plan2
                            planRow2.setImage(StoreActivityRow.StarPlan.PLAN_2);
                            planRow2.setDescription(planProduct2.starNum, planDetails2);
                            planRow2.setBonus(planProduct1, planDetails1, planProduct2, planDetails2);

                            // plan3
                            planRow3.setImage(StoreActivityRow.StarPlan.PLAN_3);
                            planRow3.setDescription(planProduct3.starNum, planDetails3);
                            planRow3.setBonus(planProduct1, planDetails1, planProduct3, planDetails3);

                            // plan4
                            planRow4.setImage(StoreActivityRow.StarPlan.PLAN_4);
                            planRow4.setDescription(planProduct4.starNum, planDetails4);
                            planRow4.setBonus(planProduct1, planDetails1, planProduct4, planDetails4);

                            // plan5
                            planRow5.setImage(StoreActivityRow.StarPlan.PLAN_5);
                            planRow5.setDescription(planProduct5.starNum, planDetails5);
                            planRow5.setBonus(planProduct1, planDetails1, planProduct5, planDetails5);

                            // plan6
                            planRow6.setImage(StoreActivityRow.StarPlan.PLAN_6);
                            planRow6.setDescription(planProduct6.starNum, planDetails6);
                            planRow6.setBonus(planProduct1, planDetails1, planProduct6, planDetails6);

                            // plan7
                            planRow7.setImage(StoreActivityRow.StarPlan.PLAN_7);
                            planRow7.setDescription(planProduct7.starNum, planDetails7);
                            planRow7.setBonus(planProduct1, planDetails1, planProduct7, planDetails7);

                            //全ての設定が完了、表示と選択を許可する
                            productLayout.setVisibility(View.VISIBLE);
                            ProgressDialogs.dismissDownloadDialog();

                            // Owned purchases of these plans have not been consumed yet, so they
                            // are treated as unfinished.
                            Purchase purchase1 = inventory.getPurchase("com.evnera.product.plan1");
                            Purchase purchase2 = inventory.getPurchase("com.evnera.product.plan2");
                            Purchase purchase3 = inventory.getPurchase("com.evnera.product.plan3");
                            Purchase purchase4 = inventory.getPurchase("com.evnera.product.plan4");
                            Purchase purchase5 = inventory.getPurchase("com.evnera.product.plan5");
                            Purchase purchase6 = inventory.getPurchase("com.evnera.product.plan6");
                            Purchase purchase7 = inventory.getPurchase("com.evnera.product.plan7");

                            //現在の状態を確認する。もし未処理の購入データが残っているなら処理する
                            if (purchase1 != null) {
                                pendingPurchase = purchase1;
                            } else if (purchase2 != null) {
                                pendingPurchase = purchase2;
                            } else if (purchase3 != null) {
                                pendingPurchase = purchase3;
                            } else if (purchase4 != null) {
                                pendingPurchase = purchase4;
                            } else if (purchase5 != null) {
                                pendingPurchase = purchase5;
                            } else if (purchase6 != null) {
                                pendingPurchase = purchase6;
                            } else if (purchase7 != null) {
                                pendingPurchase = purchase7;
                            }

                            ErrorDialogBuilder dialog;
                            if (pendingPurchase != null) {
                                Log.d(LOG_TAG, "Have a untreated purchase data.");
                                dialog = new ErrorDialogBuilder(StoreActivity.this, "",
                                        getString(R.string.store_have_untreated_data),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Pressing OK sends the recovered purchase through
                                                // the normal server-then-consume path; the consume
                                                // dialog then keeps the store open and clears
                                                // pendingPurchase.
                                                sendPurchaseToServer(pendingPurchase);
                                            }
                                        }
                                );
                                // Not cancelable, so the recovered purchase cannot be dismissed
                                // without starting the send.
                                dialog.setCancelable(false);
                            } else {
                                //データがnullで消費未完了のフラグが入っていたら確認済みのメッセージを出す
                                SharedPreferences sp = getSharedPreferences("postme_pref", MODE_PRIVATE);
                                boolean isPurchaseUncompleted = sp.getBoolean("is_purchase_uncompleted", false);
                                // With no owned purchase and no flag set, there is nothing to
                                // report and no dialog is shown.
                                if (isPurchaseUncompleted == false) {
                                    return;
                                }

                                // A set flag without an owned purchase means the purchase was
                                // consumed but the flag was not cleared; it is cleared here so the
                                // message appears only once.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("is_purchase_uncompleted", false);
                                editor.apply();

                                // With a null listener, pressing the button only closes the dialog
                                // and the store stays open.
                                dialog = new ErrorDialogBuilder(StoreActivity.this, "",
                                        getString(R.string.store_untreated_confirm_end),
                                        null
                                );

                            }
                            dialog.show();

                        } catch (Exception e) {
                            ProgressDialogs.dismissDownloadDialog();
                            ErrorDialogBuilder.createApiErrorDialog(StoreActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                        }
                    }
                });
            }

            public void onLoaderReset(Loader<ProductListLoader.ProductListResult> loader) {
            }
        });
    }

    /**
     * Makes a 30-character random alphanumeric string with Apache Commons Lang and stores it in
     * the payload field, replacing any earlier one.
     */
    private String generatePayload() {
        payload = org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(30);
        return payload;
    }

    private String payload;
    /**
     * Compares the purchase's payload with the payload from the last flow started in this activity
     * instance. Recovered purchases never pass through this check, because they go straight to
     * sendPurchaseToServer.
     */
    boolean isPayloadValid(Purchase purchase) {
        return (purchase.getDeveloperPayload().equals(payload));
    }

    @Override
    public void finish() {
        // Call polling is re-enabled only through finish(). It pairs with the disable call in
        // onCreate.
        CallPoller.getInstance().setEnabled(true);
        super.finish();
    }

    /**
     * Disposing the helper and setting it to null makes the billing callbacks and onActivityResult
     * stop at their null checks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "Destroying helper.");
        if (iabHelper != null) iabHelper.dispose();
        iabHelper = null;
    }

    /**
     * Both the OK button and canceling the dialog close the screen, so the activity never stays
     * open after onCreate returned early with its views unset.
     */
    public void showUserInfoError() {
        AlertDialog dialog = new SimpleMessageDialog(this, getString(R.string.dialog_common_title_err),
                getString(R.string.dialog_store_user_info_not_found_message),
                getString(R.string.button_common_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // After onDestroy the helper is null and the result is dropped.
        if (iabHelper == null) return;

        // The billing helper looks at the result first; only results it does not claim reach the
        // superclass.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Closing through finish() keeps the call poller's disable and enable paired.
     */
    public void onClickCloseBtn(View view) {
        finish();
    }

    public void onClickHowToUseStoreCard(View view) {
        Intent intent = new Intent(this, HowToUseStoreCardActivity.class);
        startActivity(intent);
    }

    public void onClickInviteFriend(View view) {
        // InviteFriendActivity.openInviteFriend is given this activity to start the invite screen.
        InviteFriendActivity.openInviteFriend(this);
    }

    public void onClickPriceDescriptionBtn(View view) {
        Intent intent = new Intent(this, PriceDescriptionActivity.class);
        startActivity(intent);
    }

    /**
     * Refreshes the star counter from the session user each time the screen returns, for example
     * after the purchase screen closes. starNumTv is null when onCreate returned early, and then
     * nothing is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        User currentUser = UserSession.getCurrentUser();
        if (starNumTv != null) starNumTv.setText(String.valueOf(currentUser.starNum));
    }

    /**
     * Maps the tapped row's view id to its plan id and starts the purchase flow. Taps are ignored
     * while clickEnabled is false. Any handled tap, even on an unknown id, turns off clicks for
     * 500 ms; for example, taps at 0 ms and 300 ms start one flow, and a third tap at 600 ms is
     * accepted again.
     */
    @Override
    public void onProductSelected(StoreActivityRow row) {
        //処理中である場合はクリックを受け付けない
        if (clickEnabled == false) {
            return;
        }

        String planId;
        switch (row.getId()) {
            case R.id.plan1Row:
                planId = "com.evnera.product.plan1";
                startPurchaseFlow(planId);
                break;
            case R.id.plan2Row:
                planId = "com.evnera.product.plan2";
                startPurchaseFlow(planId);
                break;

            case R.id.plan3Row:
                planId = "com.evnera.product.plan3";
                startPurchaseFlow(planId);
                break;

            case R.id.plan4Row:
                planId = "com.evnera.product.plan4";
                startPurchaseFlow(planId);
                break;

            case R.id.plan5Row:
                planId = "com.evnera.product.plan5";
                startPurchaseFlow(planId);
                break;

            case R.id.plan6Row:
                planId = "com.evnera.product.plan6";
                startPurchaseFlow(planId);
                break;

            case R.id.plan7Row:
                planId = "com.evnera.product.plan7";
                startPurchaseFlow(planId);
                break;

            default:
                break;
        }

        //ダブルタップ防止
        clickEnabled = false;
        // The Handler is created on the UI thread, so the runnable that turns clicks back on runs
        // on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 500);
    }

    /**
     * Prices from the billing inventory for each plan, filled in the inventory callback and passed
     * to the rows.
     */
    private PriceInfo planDetails1;
    private PriceInfo planDetails2;
    private PriceInfo planDetails3;
    private PriceInfo planDetails4;
    private PriceInfo planDetails5;
    private PriceInfo planDetails6;
    private PriceInfo planDetails7;
    /**
     * Server product records for each plan, filled by loadProducts; they supply the star counts
     * and prices used by getStarAmount and consumeProduct.
     */
    private StoreProduct planProduct1;
    private StoreProduct planProduct2;
    private StoreProduct planProduct3;
    private StoreProduct planProduct4;
    private StoreProduct planProduct5;
    private StoreProduct planProduct6;
    private StoreProduct planProduct7;
    /**
     * The seven plan rows from the layout, each tied to one plan id in onProductSelected.
     */
    private StoreActivityRow planRow1;
    private StoreActivityRow planRow2;
    private StoreActivityRow planRow3;
    private StoreActivityRow planRow4;
    private StoreActivityRow planRow5;
    private StoreActivityRow planRow6;
    private StoreActivityRow planRow7;

    private TextView starNumTv;
    private LinearLayout productLayout;
    /**
     * The unfinished owned purchase found in inventory. It stays null for new purchases, switches
     * the dialog texts and closing behavior while set, and is cleared when the consume dialog's
     * button is pressed.
     */
    private Purchase pendingPurchase;
    private TextView inviteeRewardTextView;
    private TextView campaignTv;
    /**
     * Turned off for 500 ms after each handled tap to block double taps.
     */
    private boolean clickEnabled = true;
}
