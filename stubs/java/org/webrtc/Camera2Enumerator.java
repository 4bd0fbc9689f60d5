// Stand-in for the WebRTC library: the Camera2 path. The stand-in phone camera is reached through
// Camera1Enumerator only.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    public static boolean isSupported(Context context) {
        return false;
    }
}
