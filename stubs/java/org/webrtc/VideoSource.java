// Stand-in for the WebRTC library: a local video source. Its capturer observer takes the capturer's
// frames, adapts them to the format set by adaptOutputFormat (drops frames above the frame rate,
// scales NV21 frames down to fit the size) and passes them to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int maxWidth;
    private volatile int maxHeight;
    private volatile int maxFps;
    private long lastFrameNs;

    private final VideoCapturer.CapturerObserver capturerObserver = new VideoCapturer.CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            Logging.d("VideoSource", "capturer started: " + success);
        }

        @Override
        public void onCapturerStopped() {
            Logging.d("VideoSource", "capturer stopped");
        }

        @Override
        public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation,
                                              long timestampNs) {
            onFrameCaptured(new VideoFrame(new NV21Buffer(data, width, height, null), rotation, timestampNs));
        }

        @Override
        public void onTextureFrameCaptured(int width, int height, int oesTextureId,
                                           float[] transformMatrix, int rotation, long timestampNs) {
            Logging.w("VideoSource", "texture frames are not supported, frame dropped");
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            deliver(frame);
        }
    };

    VideoSource() {
    }

    public VideoCapturer.CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Frames beyond fps per second are dropped; larger frames are scaled down to fit width x height
     *  (the two are swapped for portrait frames). */
    public void adaptOutputFormat(int width, int height, int fps) {
        maxWidth = Math.max(width, height);
        maxHeight = Math.min(width, height);
        maxFps = fps;
    }

    public void dispose() {
        tracks.clear();
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    private void deliver(VideoFrame frame) {
        synchronized (this) {
            long now = System.nanoTime();
            if (maxFps > 0 && lastFrameNs != 0 && now - lastFrameNs < 1_000_000_000L / maxFps) {
                return;
            }
            lastFrameNs = now;
        }
        VideoFrame out = adapt(frame);
        for (VideoTrack track : tracks) {
            track.onFrame(out);
        }
        if (out != frame) {
            out.release();
        }
    }

    private VideoFrame adapt(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        int boxW = w >= h ? maxWidth : maxHeight;
        int boxH = w >= h ? maxHeight : maxWidth;
        if (boxW == 0 || !(buffer instanceof NV21Buffer) || (w <= boxW && h <= boxH)) {
            return frame;
        }
        double scale = Math.min((double) boxW / w, (double) boxH / h);
        int toW = Math.max(2, (int) (w * scale) & ~1);
        int toH = Math.max(2, (int) (h * scale) & ~1);
        return new VideoFrame(((NV21Buffer) buffer).scale(toW, toH), frame.getRotation(), frame.getTimestampNs());
    }
}
