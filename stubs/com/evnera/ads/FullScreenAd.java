// Stands in for the full-screen interstitial ad network: there is no ad to load, so nothing is shown.
package com.evnera.ads;

import android.app.Activity;

public class FullScreenAd {

    public static void show(Activity activity) {
    }
}
