/*
 * Callbacks from RTCPeer and RTCPeerCore. Each one names the RTCPeer it concerns, so one listener
 * can serve every connection. RTCPeer hands out its offer before forwarding candidates gathered
 * earlier. Each statistics poll yields one report per ssrc.
 */
package com.qiniu.droid.rtc.core;

import com.qiniu.droid.rtc.QNStatisticsReport;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Events of the peer connections that RTCPeerCore runs.
 */
public interface ConnectionListener {
    void onLocalSessionDescription(SessionDescription sdp, RTCPeer peer);

    void onIceCandidateGenerated(IceCandidate candidate, RTCPeer peer);

    void onIceCandidatesRemoved(IceCandidate[] candidates, RTCPeer peer);

    void onIceConnectionStateChanged(PeerConnection.IceConnectionState state, RTCPeer peer);

    void onRemoteStreamAdded(MediaStream stream, RTCPeer peer);

    void onRemoteStreamRemoved(MediaStream stream, RTCPeer peer);

    void onPeerConnectionError(String message, RTCPeer peer);

    void onStatisticsReport(QNStatisticsReport report, RTCPeer peer);

    /**
     * All peer connections have been closed by RTCPeerCore.disconnect().
     */
    void onPeerClosed();
}
