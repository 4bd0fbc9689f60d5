// Stand-in for the WebRTC library's audio playout: keeps the speaker mute switch. No remote audio
// arrives to be played, as no media crosses the network.
package org.webrtc.voiceengine;

public class WebRtcAudioTrack {
    private static volatile boolean speakerMute;

    public static void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }
}
