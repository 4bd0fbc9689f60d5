/*
 * Turns the core's user-based room events into track-based ones. publishTracks derives the local
 * stream's audio and video flags and video source from a track list, writes them into the shared
 * QNRTCSetting and publishes. RoomListener builds per-user AUDIO and VIDEO QNTrackInfo lists in
 * remoteTracks and a RemoteWindow per user in remoteWindows, then posts each event to the listener
 * through mainHandler. When a subscription is reported before the user's stream is known,
 * subscribedEarly holds it back until onRemoteStreamAdded has built the tracks.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.core.RTCManagerCore;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.renderer.video.VideoSinkProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.VideoFrame;

/**
 * The app's RTC engine: a room session of the stream engine (core.RTCManagerCore) seen as tracks.
 * The local tracks are published as one stream; a remote user's stream is an AUDIO and a VIDEO
 * track of that user. Listener callbacks arrive on the main thread.
 */
public class QNRTCEngine {
    /**
     * Reporting period passed with every setStatisticsEnabled call, the same for every user.
     */
    private static final int STATISTICS_PERIOD_MS = 3000;

    /**
     * Holds the application context from createEngine; each RemoteWindow is built with it.
     */
    private final Context context;
    /**
     * The caller's setting object itself: createEngine and publishTracks write into it, so the
     * caller sees those changes.
     */
    private final QNRTCSetting setting;
    private final QNRTCEngineEventListener listener;
    private final RTCManagerCore core = new RTCManagerCore();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole by publishTracks and cleared by leaveRoom and destroy; the copy-on-write
     * list lets pushVideoBuffer iterate while another thread replaces it.
     */
    private final List<QNTrackInfo> publishedTracks = new CopyOnWriteArrayList<>();
    /**
     * User id to the tracks built by remoteTracksOf; removed when the user leaves or unpublishes.
     */
    private final Map<String, List<QNTrackInfo>> remoteTracks = new ConcurrentHashMap<>();
    /**
     * Filled by windowFor and never emptied here, so a user keeps the same window across leaving
     * and republishing.
     */
    private final Map<String, RemoteWindow> remoteWindows = new ConcurrentHashMap<>();
    // Users whose subscription connected before their peer raised the stream (tracks not yet known).
    private final Set<String> subscribedEarly = ConcurrentHashMap.newKeySet();
    /**
     * Read when the room connects and on each remote publish; changing it does not subscribe users
     * already known.
     */
    private volatile boolean autoSubscribe;
    /**
     * Remembered so that onLocalPublished and onSubscribed apply it to connections made after the
     * call.
     */
    private volatile boolean statisticsEnabled;

    private QNRTCEngine(Context context, QNRTCSetting setting, QNRTCEngineEventListener listener) {
        this.context = context;
        this.setting = setting;
        this.listener = listener;
    }

    /**
     * Order matters: both stream flags are cleared before core.init reads the setting, and the
     * room listener is installed after init.
     */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting setting,
                                           QNRTCEngineEventListener listener) {
        QNRTCEngine engine = new QNRTCEngine(context.getApplicationContext(), setting, listener);
        // The local stream carries what publishTracks names, nothing before.
        setting.setAudioEnabled(false).setVideoEnabled(false);
        engine.core.init(engine.context, setting, null);
        engine.core.setRoomEventListener(engine.new RoomListener());
        return engine;
    }

    public void setAutoSubscribe(boolean autoSubscribe) {
        this.autoSubscribe = autoSubscribe;
    }

    public QNTrackInfo.Builder createTrackInfoBuilder() {
        return new QNTrackInfo.Builder();
    }

    public void joinRoom(String roomToken) {
        core.joinRoom(roomToken);
    }

    public QNRoomState getRoomState() {
        return core.getRoomState();
    }

    public void leaveRoom() {
        publishedTracks.clear();
        core.disconnect();
    }

    public void destroy() {
        publishedTracks.clear();
        core.destroy();
    }

    /**
     * Publishes the tracks as the local stream; the video track's source type picks the local
     * video source (camera, screen or pushed frames).
     */
    public void publishTracks(List<QNTrackInfo> tracks) {
        // Any track that is not AUDIO counts as video. With several video tracks, the last one's
        // source type wins, and its non-null formats and positive bitrate overwrite earlier ones.
        // For example, [AUDIO, VIDEO camera with bitrate 0] gives audio and video on with a camera
        // source, and the bitrate stays at its previous value (600000 by default).
        boolean audio = false;
        boolean video = false;
        for (QNTrackInfo track : tracks) {
            if (track.getTrackKind() == QNTrackKind.AUDIO) {
                audio = true;
                continue;
            }
            video = true;
            setting.setVideoSourceType(track.getSourceType());
            if (track.getVideoEncodeFormat() != null) {
                setting.setVideoEncodeFormat(track.getVideoEncodeFormat());
            }
            if (track.getVideoPreviewFormat() != null) {
                setting.setVideoPreviewFormat(track.getVideoPreviewFormat());
            }
            if (track.getBitrate() > 0) {
                setting.setVideoBitrate(track.getBitrate());
            }
        }
        // An empty list publishes with both audio and video off.
        setting.setAudioEnabled(audio).setVideoEnabled(video);
        // The list is stored before publishLocal, so onLocalPublished reports these tracks.
        publishedTracks.clear();
        publishedTracks.addAll(tracks);
        core.publishLocal();
    }

    /**
     * Renders the remote user's video track on the view.
     */
    public void setRenderWindow(QNTrackInfo track, QNSurfaceView view) {
        // Only the track's user id is used, so any track of that user, audio included, selects the
        // same window; a later call replaces the view.
        windowFor(track.getUserId()).output.setSurfaceView(view);
    }

    /**
     * Sends an NV21 frame on the published track trackId, whose source is VIDEO_EXTERNAL.
     */
    public void pushVideoBuffer(String trackId, QNVideoFrame frame) {
        // A frame is sent once for each published track with this id and the VIDEO_EXTERNAL
        // source; with no such track, for example after leaveRoom, it is dropped silently.
        for (QNTrackInfo track : publishedTracks) {
            if (track.getTrackId().equals(trackId) && track.getSourceType() == QNSourceType.VIDEO_EXTERNAL) {
                core.inputVideoFrame(frame.buffer, frame.width, frame.height, frame.rotation, frame.timestampNs);
            }
        }
    }

    /**
     * Muting is per kind, not per track id: each track's isMuted goes to the audio or video mute,
     * and the last track of a kind wins.
     */
    public void muteTracks(List<QNTrackInfo> tracks) {
        for (QNTrackInfo track : tracks) {
            if (track.getTrackKind() == QNTrackKind.AUDIO) {
                core.setAudioMuted(track.isMuted());
            } else {
                core.setVideoMuted(track.isMuted());
            }
        }
    }

    public void muteRemoteAudio(boolean muted) {
        core.setSpeakerMute(muted);
    }

    public void enableStatistics() {
        statisticsEnabled = true;
        applyStatistics();
    }

    public void disableStatistics() {
        statisticsEnabled = false;
        applyStatistics();
    }

    /**
     * Statistics are per peer connection, keyed by user: the local user's and each remote one's.
     */
    private void applyStatistics() {
        // When the core returns null, nothing is applied; toArray takes a snapshot, so changes to
        // the list during the loop do not affect it.
        List<String> userIds = core.getRemoteUserIds();
        if (userIds != null) {
            for (String userId : userIds.toArray(new String[0])) {
                core.setStatisticsEnabled(userId, statisticsEnabled, STATISTICS_PERIOD_MS);
            }
        }
    }

    /**
     * Synchronized so that concurrent calls for one user create one window and register it with
     * the core only once.
     */
    private synchronized RemoteWindow windowFor(String userId) {
        RemoteWindow window = remoteWindows.get(userId);
        if (window == null) {
            window = new RemoteWindow(context);
            remoteWindows.put(userId, window);
            core.addRemoteView(window);
        }
        return window;
    }

    /**
     * Builds fresh track objects and replaces the stored list; ids are derived from the user id,
     * so user "bob" gets "bob-audio" and "bob-video". Objects handed out earlier are no longer
     * updated by onRemoteMute. The video track has a null source type.
     */
    private List<QNTrackInfo> remoteTracksOf(String userId, boolean hasAudio, boolean hasVideo,
                                             boolean audioMuted, boolean videoMuted) {
        List<QNTrackInfo> tracks = new ArrayList<>();
        if (hasAudio) {
            QNTrackInfo audio = new QNTrackInfo(userId + "-audio", userId, QNTrackKind.AUDIO, QNSourceType.AUDIO);
            audio.setMuted(audioMuted);
            tracks.add(audio);
        }
        if (hasVideo) {
            QNTrackInfo video = new QNTrackInfo(userId + "-video", userId, QNTrackKind.VIDEO, null);
            video.setMuted(videoMuted);
            tracks.add(video);
        }
        remoteTracks.put(userId, tracks);
        return tracks;
    }

    private void post(Runnable callback) {
        mainHandler.post(callback);
    }

    /**
     * The window the stream engine renders a remote user's video on; it passes the frames to the
     * app's view set by setRenderWindow.
     */
    private static class RemoteWindow extends QNRemoteSurfaceView {
        final VideoSinkProxy output = new VideoSinkProxy();

        RemoteWindow(Context context) {
            super(context);
        }

        @Override
        public void onFrame(VideoFrame frame) {
            output.onFrame(frame);
        }
    }

    private class RoomListener implements QNRoomEventListener {
        @Override
        public void onStateChanged(final QNRoomState state) {
            // Users already in the room at connect are subscribed here. The window is created
            // before subscribeStream so the core has a view registered for the user.
            if (state == QNRoomState.CONNECTED && autoSubscribe) {
                // Streams already in the room at join are announced by no callback.
                for (String userId : core.getRemoteUsers()) {
                    windowFor(userId);
                    core.subscribeStream(userId);
                }
            }
            post(() -> listener.onRoomStateChanged(state));
        }

        @Override
        public void onJoinedRoom() {
        }

        @Override
        public void onCameraCaptureReady() {
        }

        @Override
        public void onError(final int errorCode, final String description) {
            post(() -> listener.onError(errorCode, description));
        }

        @Override
        public void onStatisticsUpdated(final QNStatisticsReport report) {
            post(() -> listener.onStatisticsUpdated(report));
        }

        @Override
        public void onAudioRouteChanged(final QNAudioDevice device) {
            post(() -> listener.onAudioRouteChanged(device));
        }

        /**
         * Applies statistics to all users known at publish time, and copies publishedTracks so a
         * later publishTracks does not change what the listener receives.
         */
        @Override
        public void onLocalPublished() {
            if (statisticsEnabled) {
                applyStatistics();
            }
            final List<QNTrackInfo> tracks = new ArrayList<>(publishedTracks);
            post(() -> listener.onLocalPublished(tracks));
        }

        /**
         * Shares the RoomListener monitor with onRemoteStreamAdded, so a user cannot enter
         * subscribedEarly after that method has checked it. For example, onSubscribed("bob")
         * arrives first, so bob is parked; onRemoteStreamAdded then builds the tracks, removes bob
         * and calls back here, and this time the event is posted.
         */
        @Override
        public synchronized void onSubscribed(final String userId) {
            if (statisticsEnabled) {
                core.setStatisticsEnabled(userId, true, STATISTICS_PERIOD_MS);
            }
            final List<QNTrackInfo> tracks = remoteTracks.get(userId);
            if (tracks == null) {
                subscribedEarly.add(userId);
                return;
            }
            // Posts the stored list itself, not a copy, so later mute updates change the same
            // track objects.
            post(() -> listener.onSubscribed(userId, tracks));
        }

        @Override
        public void onRemotePublished(final String userId, boolean hasAudio, boolean hasVideo) {
            // Remote tracks start unmuted; the listener is told of the publish before any
            // automatic subscription is started.
            final List<QNTrackInfo> tracks = remoteTracksOf(userId, hasAudio, hasVideo, false, false);
            post(() -> listener.onRemotePublished(userId, tracks));
            if (autoSubscribe) {
                windowFor(userId);
                core.subscribeStream(userId);
            }
        }

        @Override
        public void onRemoteMute(final String userId, boolean audioMuted, boolean videoMuted) {
            // Mute changes for users with no known tracks are ignored; the stored tracks are
            // updated by kind and a copy of the list is posted.
            List<QNTrackInfo> known = remoteTracks.get(userId);
            if (known == null) {
                return;
            }
            for (QNTrackInfo track : known) {
                track.setMuted(track.getTrackKind() == QNTrackKind.AUDIO ? audioMuted : videoMuted);
            }
            final List<QNTrackInfo> tracks = new ArrayList<>(known);
            post(() -> listener.onRemoteUserMuted(userId, tracks));
        }

        /**
         * Rebuilds the user's tracks with the reported mute state. It returns a render window only
         * when the stream has video, and null otherwise.
         */
        @Override
        public synchronized QNRemoteSurfaceView onRemoteStreamAdded(String userId, boolean hasAudio, boolean hasVideo,
                                                       boolean audioMuted, boolean videoMuted) {
            remoteTracksOf(userId, hasAudio, hasVideo, audioMuted, videoMuted);
            if (subscribedEarly.remove(userId)) {
                // Runs on this thread while the monitor is still held; Java monitors are
                // reentrant, so the nested synchronized call does not block.
                onSubscribed(userId);
            }
            return hasVideo ? windowFor(userId) : null;
        }

        /**
         * Nothing is dropped here; the user's tracks stay until they unpublish or leave.
         */
        @Override
        public void onRemoteStreamRemoved(String userId) {
        }

        @Override
        public void onRemoteUserJoined(final String userId) {
            post(() -> listener.onRemoteUserJoined(userId, ""));
        }

        @Override
        public void onRemoteUserLeaved(final String userId) {
            // Only the tracks are dropped; the user's window stays in remoteWindows.
            remoteTracks.remove(userId);
            post(() -> listener.onRemoteUserLeft(userId));
        }

        @Override
        public void onRemoteUnpublished(final String userId) {
            // An unknown user is reported with an empty list rather than null.
            List<QNTrackInfo> known = remoteTracks.remove(userId);
            final List<QNTrackInfo> tracks = known != null ? known : Collections.<QNTrackInfo>emptyList();
            post(() -> listener.onRemoteUnpublished(userId, tracks));
        }

        @Override
        public void onUserKickedOut(final String userId) {
            post(() -> listener.onKickedOut(userId));
        }

        @Override
        public void onCreateMergeJobSuccess(final String mergeJobId) {
            post(() -> listener.onCreateMergeJobSuccess(mergeJobId));
        }
    }
}
