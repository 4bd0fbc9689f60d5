/*
 * Track lists passed to these callbacks are built per user by QNRTCEngine, with at most one AUDIO
 * and one VIDEO track each.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.List;

/**
 * Callbacks of a QNRTCEngine, delivered on the main thread.
 */
public interface QNRTCEngineEventListener {
    void onRoomStateChanged(QNRoomState state);

    /**
     * QNRTCEngine passes an empty string for userData.
     */
    void onRemoteUserJoined(String remoteUserId, String userData);

    void onRemoteUserLeft(String remoteUserId);

    void onLocalPublished(List<QNTrackInfo> trackInfoList);

    void onRemotePublished(String remoteUserId, List<QNTrackInfo> trackInfoList);

    /**
     * For a user with no known tracks, the list is empty, not null.
     */
    void onRemoteUnpublished(String remoteUserId, List<QNTrackInfo> trackInfoList);

    void onRemoteUserMuted(String remoteUserId, List<QNTrackInfo> trackInfoList);

    /**
     * Fires only once the user's tracks are known; an earlier subscription is held back until the
     * stream is added.
     */
    void onSubscribed(String remoteUserId, List<QNTrackInfo> trackInfoList);

    void onKickedOut(String userId);

    void onStatisticsUpdated(QNStatisticsReport report);

    void onAudioRouteChanged(QNAudioDevice routeDevice);

    void onCreateMergeJobSuccess(String mergeJobId);

    void onError(int errorCode, String description);
}
