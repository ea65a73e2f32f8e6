// Stand-in for the nend ad SDK's video ad base (net.nend.android.NendAdVideo), which no registry serves.
package net.nend.android;

import android.app.Activity;

/**
 * Plain video ad: there is no ad network here, so nothing is ever loaded or shown.
 */
public abstract class NendAdVideo {
    public abstract void loadAd();

    public void setUserFeature(NendAdUserFeature userFeature) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Nothing is loaded, so there is nothing to show.
     */
    public void showAd(Activity activity) {
    }
}
