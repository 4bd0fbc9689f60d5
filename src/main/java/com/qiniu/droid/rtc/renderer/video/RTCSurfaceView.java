// Stand-in for a GL video renderer: the view counts the frames it is given instead of drawing them.
package com.qiniu.droid.rtc.renderer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNLocalVideoCallback;
import com.qiniu.droid.rtc.QNRemoteVideoCallback;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A view that renders the frames of a video sink; it keeps its render settings, and the callbacks
 * and beauty it carries follow the video when the engine swaps two windows (restore() puts back
 * what it had before the swap).
 */
public class RTCSurfaceView extends View implements VideoSink {
    private FirstFrameCallback firstFrameCallback;
    private RendererCommon.ScalingType scalingType;
    private boolean mirror;
    private QNBeautySetting beautySetting;
    private boolean beautyEnabled;
    private QNLocalVideoCallback localVideoCallback;
    private QNRemoteVideoCallback remoteVideoCallback;
    private boolean videoCallbackEnabled;
    /**
     * Holds the local callback, the remote callback, the beauty flag and the callback flag, in
     * that order, taken at the first change after the last restore; null when nothing is saved.
     */
    private Object[] savedState;
    /**
     * Read and written only under the lock on this.
     */
    private int frameCount;

    public RTCSurfaceView(Context context) {
        super(context);
    }

    public RTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The EGL context is not used; only the first-frame callback is kept.
     */
    public void init(EglBase.Context eglContext, FirstFrameCallback callback) {
        firstFrameCallback = callback;
    }

    /**
     * frameCount is not reset, so calling init again after frames have arrived never fires the
     * first-frame callback.
     */
    public void release() {
        firstFrameCallback = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        FirstFrameCallback callback;
        // Deciding under the lock means only the call that raises the count to 1 gets the
        // callback, and the callback is invoked outside the lock.
        synchronized (this) {
            frameCount++;
            callback = frameCount == 1 ? firstFrameCallback : null;
        }
        if (callback != null) {
            callback.onFirstFrame();
        }
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setBeauty(QNBeautySetting beautySetting) {
        this.beautySetting = beautySetting;
    }

    public QNBeautySetting getBeautySetting() {
        return beautySetting;
    }

    public void setBeautyEnabled(boolean enabled) {
        // The snapshot is taken before the change, so restore returns the value held before the
        // first change.
        saveState();
        beautyEnabled = enabled;
    }

    public QNLocalVideoCallback getLocalVideoCallback() {
        return localVideoCallback;
    }

    public void setLocalVideoCallback(QNLocalVideoCallback callback) {
        setLocalVideoCallback(callback, true);
    }

    public void setLocalVideoCallback(QNLocalVideoCallback callback, boolean enabled) {
        saveState();
        localVideoCallback = callback;
        // Both callback setters share one enabled flag, so setting either one overwrites the flag
        // the other set.
        videoCallbackEnabled = enabled;
    }

    public QNRemoteVideoCallback getRemoteVideoCallback() {
        return remoteVideoCallback;
    }

    public void setRemoteVideoCallback(QNRemoteVideoCallback callback) {
        setRemoteVideoCallback(callback, true);
    }

    public void setRemoteVideoCallback(QNRemoteVideoCallback callback, boolean enabled) {
        saveState();
        remoteVideoCallback = callback;
        videoCallbackEnabled = enabled;
    }

    /**
     * With no snapshot, restore does nothing; afterwards the snapshot is cleared so the next
     * change starts a new one. The beauty setting, scaling and mirror are not restored.
     */
    public void restore() {
        if (savedState == null) {
            return;
        }
        localVideoCallback = (QNLocalVideoCallback) savedState[0];
        remoteVideoCallback = (QNRemoteVideoCallback) savedState[1];
        beautyEnabled = (Boolean) savedState[2];
        videoCallbackEnabled = (Boolean) savedState[3];
        savedState = null;
    }

    private void saveState() {
        // Only the first change is saved, and later changes before restore keep the earlier
        // snapshot; e.g. setting A, then B, then calling restore gives back the value held before
        // A.
        if (savedState == null) {
            savedState = new Object[]{localVideoCallback, remoteVideoCallback, beautyEnabled,
                    videoCallbackEnabled};
        }
    }
}
