/*
 * Forwards video frames to a sink that can be swapped or cleared at any time, while frames are
 * visible. It keeps a mirror setting and applies it to the current target. It reports the first
 * delivered frame once after each callback is set.
 */
package com.qiniu.droid.rtc.renderer.video;

import com.qiniu.droid.rtc.QNSurfaceView;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A sink that passes frames on to a target that can be changed at any time (or to none).
 */
public class VideoSinkProxy implements VideoSink {
    private volatile VideoSink target;
    private volatile boolean visible = true;
    /**
     * Null until setMirror is first called; it is applied only to RTCSurfaceView targets, at
     * setTarget time.
     */
    private volatile Boolean mirror;
    private FirstFrameCallback firstFrameCallback;
    private boolean firstFrameSeen;

    public void setTarget(VideoSink target) {
        this.target = target;
        if (target instanceof RTCSurfaceView && mirror != null) {
            ((RTCSurfaceView) target).setMirror(mirror);
        }
    }

    public VideoSink getTarget() {
        return target;
    }

    public void setSurfaceView(QNSurfaceView view) {
        setTarget(view);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        // Re-runs setTarget on the current target so a new mirror value reaches an RTCSurfaceView
        // that is already attached.
        setTarget(target);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public synchronized void setFirstFrameCallback(FirstFrameCallback callback) {
        firstFrameCallback = callback;
        firstFrameSeen = false;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // The volatile target is read once, so the null check and the delivery use the same sink
        // even if setTarget runs concurrently.
        VideoSink sink = target;
        // Frames that are dropped here do not count as the first frame.
        if (sink == null || !visible) {
            return;
        }
        sink.onFrame(frame);
        FirstFrameCallback callback = null;
        // The flag is checked and set under the lock shared with setFirstFrameCallback, but the
        // callback runs after the lock is released.
        synchronized (this) {
            if (!firstFrameSeen) {
                firstFrameSeen = true;
                callback = firstFrameCallback;
            }
        }
        if (callback != null) {
            callback.onFirstFrame();
        }
    }
}
