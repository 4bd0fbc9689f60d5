// Stand-in for the WebRTC library: the EGL context holder. Nothing renders through GL here, so the
// context is a plain token that views and tracks pass along.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private Context context = new Context() {
    };

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
