// Stand-in for the nend ad SDK's rewarded video (net.nend.android.NendAdRewardedVideo), which no registry serves.
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Every load ends, on the main thread, in onFailedToLoad with "no ad", as there is no ad network.
 */
public class NendAdRewardedVideo extends NendAdVideo {
    private static final int ERROR_NO_AD = 204;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NendAdRewardedListener listener;

    /**
     * There is no ad server to reach, so the spot id and key are not used.
     */
    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
    }

    public void setAdListener(NendAdRewardedListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToLoad(NendAdRewardedVideo.this, ERROR_NO_AD);
                }
            }
        });
    }

    public void releaseAd() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
