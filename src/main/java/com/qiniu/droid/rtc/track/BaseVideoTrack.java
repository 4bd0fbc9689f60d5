/*
 * Holds the capture lifecycle that all video tracks share. startCapture asks the subclass for a
 * capturer through createCapturer, wraps it once in a WebRTC video source and starts it at the
 * requested size and frame rate. createTrack can build a track only from that source, so it works
 * only after a start. A capturing flag guards start and stop so that repeated calls are ignored.
 * Frames that subclasses pass to deliverFrame go to a local preview sink, and release stops
 * capture and disposes the source.
 */
package com.qiniu.droid.rtc.track;

import android.content.Context;

import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.renderer.video.VideoSinkProxy;

import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public abstract class BaseVideoTrack extends BaseTrack {
    /**
     * Set only once the capturer has started, and cleared only when its stopCapture returns
     * without throwing; startCapture and stopCapture both return early based on this flag.
     */
    private boolean capturing = false;

    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    private VideoSinkProxy renderer;

    private EglBase.Context eglContext;

    BaseVideoTrack(String publishId, Context context, PeerConnectionFactory factory,
                   EglBase.Context eglCtx) {
        super(publishId, context, factory);
        this.eglContext = eglCtx;
        // The sink exists from construction, so setSurfaceView and setPreviewMirror can be called
        // before any capture starts.
        this.renderer = new VideoSinkProxy();
    }

    @Override
    public MediaStreamTrack createTrack(String publishId) {
        // This returns null until startCapture has built a video source, so a track can only be
        // made after a start.
        return videoSource != null ? peerConnectionFactory.createVideoTrack(publishId, videoSource) : null;
    }

    abstract VideoCapturer createCapturer();

    @Override
    public void release(ReleaseSource from) {
        // Stopping first halts the capturer before the source it feeds is disposed. The capturer
        // reference is dropped here but not disposed, so subclasses dispose their own.
        stopCapture();
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        videoCapturer = null;
    }

    public void startCapture(QNVideoFormat format) {
        Logging.d(tag, "startCapture()");
        if (capturing) {
            Logging.d(tag, "capturer has already started.");
            return;
        }
        // create capturer
        if (videoCapturer == null) {
            videoCapturer = createCapturer();
        }
        // A subclass may return null, for example when the device lacks support; the start then
        // aborts with capturing still false.
        if (videoCapturer == null) {
            Logging.e(tag, "Failed to create capture");
            return;
        }
        // The source is built once and reused across stop and start cycles until release disposes
        // it.
        if (videoSource == null) {
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer);
        }
        Logging.d(tag, "startCapture " + format.toString());
        videoCapturer.startCapture(format.width, format.height, format.frameRate);
        capturing = true;
    }

    public void stopCapture() {
        Logging.d(tag, "stopCapture()");
        if (!capturing) {
            Logging.d(tag, "video capturer hasn't started.");
            return;
        }

        if (videoCapturer == null) {
            Logging.w(tag, "video capturer null.");
            return;
        }

        try {
            videoCapturer.stopCapture();
            // If stopping throws, capturing stays true, so a later stopCapture tries again.
            capturing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void deliverFrame(VideoFrame videoFrame) {
        if (renderer != null) {
            renderer.onFrame(videoFrame);
        }
    }

    public void setSurfaceView(QNSurfaceView view) {
        renderer.setSurfaceView(view);
    }

    public void setPreviewMirror(boolean mirror) {
        renderer.setMirror(mirror);
    }

    public void adaptFormat(QNVideoFormat format) {
        // This only rescales the source output without restarting the capturer, and it does
        // nothing before the first start.
        if (videoSource != null) {
            videoSource.adaptOutputFormat(format.width, format.height, format.frameRate);
        }
    }
}
