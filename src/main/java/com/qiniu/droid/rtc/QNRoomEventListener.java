package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Callbacks of the stream engine (core.RTCManagerCore) for one room session.
 */
public interface QNRoomEventListener {
    void onStateChanged(QNRoomState state);

    void onJoinedRoom();

    void onCameraCaptureReady();

    void onError(int errorCode, String description);

    void onStatisticsUpdated(QNStatisticsReport report);

    void onAudioRouteChanged(QNAudioDevice device);

    void onLocalPublished();

    void onSubscribed(String userId);

    void onRemotePublished(String userId, boolean hasAudio, boolean hasVideo);

    void onRemoteMute(String userId, boolean audioMuted, boolean videoMuted);

    /**
     * Returns the view (passed to addRemoteView before) that shows this user's video, or null.
     */
    QNRemoteSurfaceView onRemoteStreamAdded(String userId, boolean hasAudio, boolean hasVideo,
                                            boolean audioMuted, boolean videoMuted);

    void onRemoteStreamRemoved(String userId);

    void onRemoteUserJoined(String userId);

    void onRemoteUserLeaved(String userId);

    void onRemoteUnpublished(String userId);

    void onUserKickedOut(String userId);

    void onCreateMergeJobSuccess(String mergeJobId);
}
