package com.qiniu.droid.rtc.peer;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * What RoomManager reports to the stream engine, on RoomManager's handler thread.
 */
public interface RTCSignalingListener {
    void onAuthorized();

    void onRoomLeft();

    void onRejoin();

    void onError(int errorCode, String errorMsg);

    /**
     * pub-res: the local stream got its id.
     */
    void onPublish(String streamId);

    /**
     * sub-res: the stream may now be offered on the connection connId.
     */
    void onSubscribed(String streamId, String connId);

    void onSdpAnswer(String streamId, String connId, SessionDescription sdp);

    void onRemoteCandidate(String streamId, String connId, IceCandidate candidate);

    void onIceState(String userId, String streamId, String connId, boolean connected);

    void onStreamAdded(String playerId, String streamId, boolean enableAudio, boolean enableVideo);

    void onStreamRemoved(String playerId);

    void onPlayerJoined(String playerId);

    void onPlayerLeft(String playerId);

    void onMuteChanged(String playerId, boolean muteAudio, boolean muteVideo);

    void onPlayerKicked(String playerId);

    void onMergeJobCreated(String mergeJobId);
}
