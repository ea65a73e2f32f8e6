// Stands in for WebRTC's Java API (org.webrtc.Camera2Enumerator): the same stand-in cameras as Camera1Enumerator.
package org.webrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    /**
     * Camera2 needs Lollipop or later.
     */
    public static boolean isSupported(Context context) {
        // SDK level only; WebRTC also rejects LEGACY-level camera hardware.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
