// Stand-in for the WebRTC library: creates the shared EglBase.
package org.webrtc;

public class EglBaseHelper {
    public static EglBase create() {
        return new EglBase();
    }
}
