// Stand-in for the WebRTC library: an audio track. A local one counts the recorded audio its source
// passes on; a remote one receives nothing, as no media crosses the network.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;
    private final List<Object> sinks = new CopyOnWriteArrayList<>();

    AudioTrack(String id, AudioSource source) {
        super(id, AUDIO_TRACK_KIND);
        this.source = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    /** Keeps a sink for the remote audio of this track. */
    public void addSink(Object sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    void onData(byte[] data) {
        if (enabled()) {
            count(data.length, 0, 0);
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
