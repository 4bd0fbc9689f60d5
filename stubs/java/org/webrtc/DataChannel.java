// Stand-in for the WebRTC library: the data channel type of PeerConnection.Observer.onDataChannel.
// No peer here opens one.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
