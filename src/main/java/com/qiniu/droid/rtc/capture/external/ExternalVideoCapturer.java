/*
 * Implements VideoCapturer without capturing anything itself. Frames pushed through inputFrame go
 * to the observer given at initialize, but only between startCapture and stopCapture. Both fields
 * are volatile because frames may be pushed from a thread other than the one that starts and stops
 * capture.
 */
package com.qiniu.droid.rtc.capture.external;

import android.content.Context;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * A capturer fed by the app: each frame given to inputFrame goes to the video source while
 * capture is started.
 */
public class ExternalVideoCapturer implements VideoCapturer {
    private volatile CapturerObserver observer;
    private volatile boolean started;

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int frameRate) {
        started = true;
        if (observer != null) {
            observer.onCapturerStarted(true);
        }
    }

    @Override
    public void stopCapture() {
        started = false;
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    /**
     * Format changes are ignored, so pushed frames keep whatever size they arrive with.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int frameRate) {
    }

    @Override
    public void dispose() {
        observer = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    public void inputFrame(VideoFrame frame) {
        // Reads the observer once, so a concurrent dispose can't null it between the check and the
        // call.
        CapturerObserver target = observer;
        if (started && target != null) {
            target.onFrameCaptured(frame);
        }
    }
}
