/*
 * Screen-sharing video track that supplies the base class with a screen capturer, created once and
 * only when screen capture is reported as supported, and disposes that capturer after the base
 * release.
 */
package com.qiniu.droid.rtc.track;

import android.content.Context;

import com.qiniu.droid.rtc.QNScreenCaptureUtil;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.capture.screen.ScreenCapturer;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;

public class ScreenVideoTrack extends BaseVideoTrack {
    private VideoCapturer screenCapturer;

    public ScreenVideoTrack(Context appContext, PeerConnectionFactory factory, EglBase.Context eglCtx) {
        super("VideoTrackScreen", appContext, factory, eglCtx);
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_SCREEN;
    }

    @Override
    public void release(ReleaseSource from) {
        super.release(from);
        if (screenCapturer != null) {
            screenCapturer.dispose();
            // Cleared so that a later start can create a new capturer.
            screenCapturer = null;
        }
    }

    @Override
    VideoCapturer createCapturer() {
        if (screenCapturer != null) {
            return screenCapturer;
        }
        // On unsupported devices this stays null, so startCapture logs a failure and no source is
        // built.
        if (QNScreenCaptureUtil.isScreenCaptureSupported()) {
            screenCapturer = ScreenCapturer.create();
        }
        return screenCapturer;
    }
}
