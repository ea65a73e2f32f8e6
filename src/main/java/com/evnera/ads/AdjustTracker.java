/*
 * Reports paid purchases to the Adjust SDK. initialize configures the SDK for the production
 * environment. Each trackPurchaseN method sends one revenue event under its own event token, so
 * callers choose the method that matches the purchased item.
 */
package com.evnera.ads;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

/**
 * This class handles user tracking through Adjust.
 */
public class AdjustTracker {
    /**
     * Builds the SDK configuration from the given context and the app token, then hands it to
     * Adjust.onCreate; the trackPurchase methods rely on the SDK set up here.
     */
    public static void initialize(Context context) {
        AdjustConfig config = new AdjustConfig(context,
                "YOUR_ADJUST_APP_TOKEN", "production"
        );
        Adjust.onCreate(config);
    }

    public static void trackPurchase1(double price) {
        AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN_1");
        // The price is always tagged as Japanese yen, so callers must pass an amount already in
        // yen, for example 480.0 for a 480 yen item.
        adjustEvent.setRevenue(price, "JPY");
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackPurchase2(double price) {
        AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN_2");
        adjustEvent.setRevenue(price, "JPY");
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackPurchase3(double price) {
        AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN_3");
        adjustEvent.setRevenue(price, "JPY");
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackPurchase4(double price) {
        AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN_4");
        adjustEvent.setRevenue(price, "JPY");
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackPurchase5(double price) {
        AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN_5");
        adjustEvent.setRevenue(price, "JPY");
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackPurchase6(double price) {
        AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN_6");
        adjustEvent.setRevenue(price, "JPY");
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackPurchase7(double price) {
        AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN_7");
        adjustEvent.setRevenue(price, "JPY");
        Adjust.trackEvent(adjustEvent);
    }
}
