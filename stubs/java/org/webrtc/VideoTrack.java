// Stand-in for the WebRTC library: a video track. While enabled it counts the frames of its source
// and hands them to its sinks; a remote track gets no frames, as no media crosses the network.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    public void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    void onFrame(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        VideoFrame.Buffer buffer = frame.getBuffer();
        int size = buffer instanceof NV21Buffer ? ((NV21Buffer) buffer).getData().length
                : buffer.getWidth() * buffer.getHeight() * 3 / 2;
        count(size, buffer.getWidth(), buffer.getHeight());
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    @Override
    public void dispose() {
        if (source != null) {
            source.removeTrack(this);
        }
        sinks.clear();
        super.dispose();
    }
}
