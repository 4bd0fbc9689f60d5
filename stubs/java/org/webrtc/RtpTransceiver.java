// Stand-in for the WebRTC library: the transceiver type of PeerConnection.Observer.onTrack. The peer
// connections here raise onAddStream/onAddTrack, not onTrack.
package org.webrtc;

public class RtpTransceiver {
    private RtpTransceiver() {
    }
}
