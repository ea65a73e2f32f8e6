package com.evnera.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnera.util.app.CustomApplication;

import java.util.Random;

/**
 * Picks an ad network using weighted probability. The weights for I-mobile
 * and Nend are read from local storage.
 */
public class AdMediation {
    public enum AdNetwork {
        NEND, I_MOBILE
    }

    /**
     * bannerAd selects the banner key pair instead of the non-banner pair. Both pairs default to 5
     * each.
     */
    public static AdNetwork chooseNetwork(boolean bannerAd) {
        SharedPreferences sp = CustomApplication.appContext
                .getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        // set default mediation to 50-50

        String iMobileKey = (bannerAd) ? "ad_mediation_i_mobile_banner"
                : "ad_mediation_i_mobile";
        String nendKey = (bannerAd) ? "ad_mediation_nend_banner"
                : "ad_mediation_nend";

        // weights out of 10
        int iMobileVal = sp.getInt(iMobileKey, 5);
        int nendVal = sp.getInt(nendKey, 5);
        // If the two stored weights do not add up to 10, the Nend weight falls back to 5, which
        // gives an even split whatever the I-mobile value is.
        if (iMobileVal + nendVal != 10) {
            nendVal = 5;
        }
        // netNum is in 1..10, and Nend wins when netNum <= nendVal. For example, nendVal 3 picks
        // Nend 3 times in 10, 0 never picks Nend, and 10 always does.
        int netNum = new Random().nextInt(10) + 1;
        if (netNum <= nendVal) {
            return AdNetwork.NEND;
        } else
            return AdNetwork.I_MOBILE;
    }

    /**
     * Saves mediation weights to local storage
     */
    public static void saveMediationWeights(int nendWeight,
                                            int iMobileWeight, int nendBannerWeight, int iMobileBannerWeight) {
        SharedPreferences sp = CustomApplication.appContext
                .getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // chooseNetwork reads these values as weights out of 10, and a nend/i_mobile pair that
        // does not sum to 10 is replaced by 5/5.
        edit.putInt("ad_mediation_nend", nendWeight);
        edit.putInt("ad_mediation_i_mobile", iMobileWeight);
        edit.putInt("ad_mediation_nend_banner", nendBannerWeight);
        edit.putInt("ad_mediation_i_mobile_banner", iMobileBannerWeight);

        edit.apply();
    }

    /**
     * Returns the ad network for non-banner ads, based on the stored weights.
     */
    public static AdNetwork chooseNetwork() {
        return chooseNetwork(false);
    }

    /**
     * Returns the ad network for banner ads, based on the stored weights.
     */
    public static AdNetwork chooseBannerNetwork() {
        return chooseNetwork(true);
    }
}
