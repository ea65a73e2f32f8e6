// Stand-in for the Adjust tracking SDK's AdjustConfig, which no registry serves.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    private final String appToken;
    private final String environment;

    /**
     * The context is dropped, while Adjust's config keeps it.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    /**
     * App token and environment, as the tracker logs them.
     */
    @Override
    public String toString() {
        return appToken + "/" + environment;
    }
}
