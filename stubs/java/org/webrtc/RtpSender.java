// Stand-in for the WebRTC library: a local track added to a peer connection with addTrack.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    final String streamId;

    RtpSender(MediaStreamTrack track, String streamId) {
        this.track = track;
        this.streamId = streamId;
    }

    public String id() {
        return track.id();
    }

    public MediaStreamTrack track() {
        return track;
    }
}
