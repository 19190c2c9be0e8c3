// Stand-in for the native WebRTC library (org.webrtc), which cannot be had here: see README.
package org.webrtc;

import android.content.Context;

/**
 * Camera2 is reported unsupported, and like Camera1Enumerator it finds no camera.
 */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
