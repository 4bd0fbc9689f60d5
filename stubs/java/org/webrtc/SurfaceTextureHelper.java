// Stand-in for the WebRTC library: the texture helper type that capturers are initialized with.
// Frames here are byte buffers, so callers pass null.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }
}
