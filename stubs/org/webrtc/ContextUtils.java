// Stands in for WebRTC's Java API (org.webrtc.ContextUtils): nothing here reads the context, so none is kept.
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    public static void initialize(Context context) {
    }
}
