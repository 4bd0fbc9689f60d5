/*
 * Declares the room signaling calls the stream engine makes: joining and leaving the room, sending
 * ICE candidates and offers per user, publishing and subscribing, muting and kicking, and
 * creating, configuring and stopping server-side merge jobs. It also answers queries for the local
 * user id, the known streams and the other players.
 */
package com.qiniu.droid.rtc.peer;

import com.qiniu.droid.rtc.core.RTCStreamInfo;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeOption;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * The room signaling the stream engine drives (implemented by RoomManager).
 */
public interface RTCSignaling {
    void joinRoom(String roomToken);

    void leave(boolean releaseLooper);

    void leaveRoom();

    void addCandidate(String userId, IceCandidate candidate);

    void sendOffer(String userId, SessionDescription sdp);

    void publish(boolean enableAudio, boolean enableVideo);

    void unpublish();

    void setUserSubscribed(String userId, boolean subscribed);

    void subscribe(String userId);

    void unsubscribe(String userId);

    void muteStream(String userId, boolean muteAudio, boolean muteVideo);

    void kickPlayer(String userId);

    void createMergeJob(QNMergeJob mergeJob);

    void setMergeOption(QNMergeOption mergeOption);

    void stopMerge(String jobId);

    String getUserId();

    RTCStreamInfo getStream(String streamId);

    List<RTCStreamInfo> getStreams();

    /**
     * Returns the concrete ArrayList type rather than List, so callers get that type.
     */
    ArrayList<String> getPlayerIds();

    boolean isSinglePlayer();
}
