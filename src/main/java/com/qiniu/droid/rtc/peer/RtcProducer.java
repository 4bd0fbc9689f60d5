/*
 * Wraps one local media track to be published and keeps its publish and mute state. The server's
 * track id, set after publishing, is what isPublished checks and what the unpublish and mute JSON
 * carry, while the pub-tracks entry uses the local track id instead. Muting sets the flag and
 * disables the media track together, so the two stay in step. A private Meter turns WebRTC stats
 * into send-side reports.
 */
package com.qiniu.droid.rtc.peer;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.Locale;

import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.StatsReport;

/**
 * A producer: one local track to publish. Its local id is the media track's id; the server's
 * track id is set once the track is published and cleared when it is unpublished.
 */
public class RtcProducer {

    private final MediaStreamTrack mediaTrack;
    private final QNTrackKind trackKind;
    private String trackId;
    private boolean muted;
    private final StatsListener.Meter meter = new StatsListener.Meter();

    public RtcProducer(MediaStreamTrack mediaTrack, QNTrackKind trackKind) {
        this.mediaTrack = mediaTrack;
        this.trackKind = trackKind;
    }

    public QNTrackKind getTrackKind() {
        return trackKind;
    }

    public boolean isAudio() {
        return trackKind == QNTrackKind.AUDIO;
    }

    public boolean isVideo() {
        return trackKind == QNTrackKind.VIDEO;
    }

    public MediaStreamTrack getMediaTrack() {
        return mediaTrack;
    }

    public String getLocalId() {
        return mediaTrack.id();
    }

    /**
     * An empty id counts as unpublished, the same as the null left by resetPublishState.
     */
    public boolean isPublished() {
        return !TextUtils.isEmpty(trackId);
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public void resetPublishState() {
        trackId = null;
    }

    public boolean isMuted() {
        return muted;
    }

    public void markMuted() {
        muted = true;
        mediaTrack.setEnabled(false);
    }

    public void markUnmuted() {
        muted = false;
        mediaTrack.setEnabled(true);
    }

    /**
     * A pub-tracks entry: {"localid", "kind", "muted"}.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "localid", getLocalId());
        // Lower-cased enum name, so AUDIO becomes "audio"; Locale.ROOT keeps the result from
        // changing with the device language.
        JsonUtils.put(json, "kind", trackKind.name().toLowerCase(Locale.ROOT));
        JsonUtils.put(json, "muted", muted);
        return json;
    }

    public JSONObject toUnpubJson() {
        JSONObject json = new JSONObject();
        // Before publishing, or after resetPublishState, trackid is null here.
        JsonUtils.put(json, "trackid", trackId);
        return json;
    }

    public JSONObject toMuteJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "trackid", trackId);
        JsonUtils.put(json, "muted", muted);
        return json;
    }

    public QNStatisticsReport toStatisticsReport(StatsReport[] reports) {
        // Passes no user id because the track is local, and reads the Sent counters of the stats.
        return meter.toReport(null, trackKind, mediaTrack.id(), reports, "Sent");
    }
}
