// Stand-in for the WebRTC library: a local audio source fed by WebRtcAudioRecord (the recorded or
// externally input audio) and passing it to its tracks.
package org.webrtc;

import org.webrtc.voiceengine.WebRtcAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioSource {
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();

    AudioSource() {
        WebRtcAudioRecord.addSource(this);
    }

    void addTrack(AudioTrack track) {
        tracks.add(track);
    }

    void removeTrack(AudioTrack track) {
        tracks.remove(track);
    }

    public void onData(byte[] data) {
        for (AudioTrack track : tracks) {
            track.onData(data);
        }
    }

    public void dispose() {
        WebRtcAudioRecord.removeSource(this);
        tracks.clear();
    }
}
