// Stand-in for Google Play in-app billing (the Play store's billing service), which can't be had here.
package com.evnera.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Setup succeeds and an asked product has the price the backend replacement's catalogue gives
 * it (its data directory is set by -Devnera.server.data, default stubs/server), but a purchase
 * answers "cancelled by the user": nothing is paid. Only a test's own approveNextPurchase() lets one purchase go through;
 * it is then owned, for every client in this process, until it is consumed. Answers come on the
 * main thread, as from the store.
 */
public class BillingClient {
    private static final String LOG_TAG = "BillingClient";

    /**
     * Kept only in memory, so ownership ends when the process does, unlike Play, where an
     * unconsumed purchase stays owned across restarts and reinstalls.
     */
    private static final Map<String, Purchase> ownedPurchases = new HashMap<String, Purchase>();
    private static boolean approveNext;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;

    public interface InitListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /**
     * There is no store to check the app's key against, so the key is not used.
     */
    public BillingClient(Context context, String base64PublicKey) {
    }

    /**
     * Test hook: the next purchase flow, from any client, goes through and is paid. Nothing in the
     * app calls this.
     */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final InitListener listener) {
        // Setup never fails here, unlike Play, where a device without the store gets
        // BILLING_UNAVAILABLE.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
            }
        });
    }

    /**
     * No store screen is opened, so the answer comes straight to the listener and requestCode is
     * not used.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String payload) {
        final BillingResult result;
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (ownedPurchases.containsKey(sku)) {
                result = new BillingResult(BillingResult.ITEM_ALREADY_OWNED, "Item already owned.");
            } else if (approveNext) {
                approveNext = false;
                // A random UUID serves as the purchase token, and no order id, signature or
                // purchase JSON is made, all of which a Play purchase has.
                purchase = new Purchase(sku, UUID.randomUUID().toString(), payload);
                ownedPurchases.put(sku, purchase);
                result = new BillingResult(BillingResult.OK, "Success.");
            } else {
                result = new BillingResult(BillingResult.USER_CANCELED, "User cancelled.");
            }
        }
        log("Purchase of " + sku + ": " + result);
        final Purchase bought = purchase;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, bought);
            }
        });
    }

    /**
     * Purchase results never come through an activity result here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            Purchase owned = ownedPurchases.get(purchase.getSku());
            if (owned != null && owned.getToken().equals(purchase.getToken())) {
                ownedPurchases.remove(purchase.getSku());
                result = new BillingResult(BillingResult.OK, "Successful consume of sku " + purchase.getSku());
            } else {
                result = new BillingResult(BillingResult.ITEM_NOT_OWNED, "Item not owned.");
            }
        }
        log("Consume of " + purchase.getSku() + ": " + result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * The inventory holds every owned purchase and, when querySkuDetails is set, a price for each
     * of moreSkus.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final InventoryListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (BillingClient.class) {
            for (Purchase purchase : ownedPurchases.values()) {
                inventory.addPurchase(purchase);
            }
        }
        if (querySkuDetails && moreSkus != null) {
            // Prices come from local JSON files, read again on every query, not from a store
            // listing.
            Map<String, Integer> catalogue = catalogue();
            for (String sku : moreSkus) {
                if (catalogue.containsKey(sku)) {
                    inventory.addPriceInfo(sku, new PriceInfo(catalogue.get(sku)));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Answers not yet delivered are dropped.
     */
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each product the backend replacement sells (its products.json and content.json's beginner
     * bonus, as its payment takes them), price in yen by google_play_product_id; empty when the
     * files can't be read.
     */
    private Map<String, Integer> catalogue() {
        Map<String, Integer> prices = new HashMap<String, Integer>();
        try {
            JsonArray products = read("products.json").getAsJsonArray();
            products.add(read("content.json").getAsJsonObject().get("beginner_bonus"));
            for (JsonElement element : products) {
                JsonObject product = element.getAsJsonObject();
                prices.put(product.get("google_play_product_id").getAsString(), product.get("price").getAsInt());
            }
        } catch (IOException e) {
            log("No catalogue: " + e);
        }
        return prices;
    }

    private static JsonElement read(String name) throws IOException {
        String dir = System.getProperty("evnera.server.data", "stubs/server");
        try (Reader in = Files.newBufferedReader(Paths.get(dir, name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d(LOG_TAG, message);
        }
    }
}
