/*
 * Video track fed by the app instead of a device. The capturer is an external capturer created on
 * the first start, and inputVideoFrame wraps each NV21 byte array in a WebRTC frame, shows it in
 * the preview and pushes it to that capturer. Frames are dropped with an error log while no
 * capturer exists or when the data is null. Release disposes and clears the capturer after the
 * base release.
 */
package com.qiniu.droid.rtc.track;

import android.content.Context;

import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.capture.external.ExternalVideoCapturer;

import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.NV21Buffer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

public class ExternalVideoTrack extends BaseVideoTrack {
    private ExternalVideoCapturer externalCapturer;

    public ExternalVideoTrack(Context appContext, PeerConnectionFactory factory,
                              EglBase.Context eglCtx) {
        super("VideoTrackImport", appContext, factory, eglCtx);
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_EXTERNAL;
    }

    @Override
    public void release(ReleaseSource from) {
        super.release(from);
        if (externalCapturer != null) {
            externalCapturer.dispose();
            // Cleared so that a later start creates a new capturer.
            externalCapturer = null;
        }
    }

    /**
     * 将外部视频帧输入 RTC 中
     *
     * @param frame       视频帧数据，NV21 格式
     * @param width       视频帧宽
     * @param height      视频帧高
     * @param rotation    视频帧旋转角度
     * @param timestampNs 时间戳
     */
    public void inputVideoFrame(byte[] frame, int width, int height, int rotation, long timestampNs) {
        // Null until startCapture has created the capturer, and null again after release.
        if (externalCapturer == null) {
            Logging.e("VideoTrackImport", "inputVideoFrame error :externalVideoCapturer can't be null!");
            return;
        }

        if (frame == null) {
            Logging.e("VideoTrackImport", "inputVideoFrame error : frame data can't be null!");
            return;
        }
        NV21Buffer nv21Buffer = new NV21Buffer(frame, width, height, null);
        // The same frame object goes first to the preview and then to the capturer.
        VideoFrame videoFrame = new VideoFrame(nv21Buffer, rotation, timestampNs);
        super.deliverFrame(videoFrame);
        externalCapturer.inputFrame(videoFrame);
    }

    @Override
    VideoCapturer createCapturer() {
        // Reused across stop and start cycles until release clears it.
        if (externalCapturer == null) {
            externalCapturer = new ExternalVideoCapturer();
        }
        return externalCapturer;
    }
}
