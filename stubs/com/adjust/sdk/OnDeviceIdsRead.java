// Stand-in for the Adjust tracking SDK's OnDeviceIdsRead callback, which no registry serves.
package com.adjust.sdk;

public interface OnDeviceIdsRead {
    void onGoogleAdIdRead(String googleAdId);
}
