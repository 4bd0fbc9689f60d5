/*
 * Keeps one subscribed remote track: the server's track id, its kind, owning user and mute flag,
 * and the media track once one is attached. The mute flag is what counts; applyMute copies it onto
 * the media track whenever either changes, so a mute set before the track arrives takes effect
 * when setTrack attaches it. The static helpers build the JSON arrays sent for a set of consumers,
 * and the nested Meter turns WebRTC stats reports into QNStatisticsReports for both consumers and
 * producers.
 */
package com.qiniu.droid.rtc.peer;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.StatsReport;

/**
 * A consumer: one remote track this client subscribes to, known by the server's track id. The
 * media track is attached once the sub-pc raises it; the mute state is applied to it.
 */
public class StatsListener {

    private final String trackId;
    private final QNTrackKind trackKind;
    private final String userId;
    private final String version;
    private boolean muted;
    private JSONObject rtpParams;
    private MediaStreamTrack track;
    private final Meter meter = new Meter();

    public StatsListener(String trackId, QNTrackKind trackKind, String userId, String version, boolean muted) {
        this.trackId = trackId;
        this.trackKind = trackKind;
        this.userId = userId;
        this.version = version;
        this.muted = muted;
    }

    public String getTrackId() {
        return trackId;
    }

    public QNTrackKind getTrackKind() {
        return trackKind;
    }

    public String getUserId() {
        return userId;
    }

    public String getVersion() {
        return version;
    }

    public boolean isMuted() {
        return muted;
    }

    public void mute() {
        muted = true;
        applyMute();
    }

    public void unmute() {
        muted = false;
        applyMute();
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public void setTrack(MediaStreamTrack track) {
        this.track = track;
        applyMute();
    }

    public void setRtpParams(JSONObject rtpParams) {
        this.rtpParams = rtpParams;
    }

    private void applyMute() {
        if (track != null) {
            track.setEnabled(!muted);
        }
    }

    /**
     * Unsubscribed: the track stops playing and is let go.
     */
    public void close() {
        // Disables the track before dropping the reference; a second close finds null and does
        // nothing.
        if (track != null) {
            track.setEnabled(false);
            track = null;
        }
    }

    /**
     * The publisher removed the track: the consumer ends the same way.
     */
    public void remoteClose() {
        close();
    }

    public QNStatisticsReport toStatisticsReport(StatsReport[] reports) {
        // Null until a track is attached; the stats are matched by the media track's id, not by
        // the server's track id.
        return track == null ? null : meter.toReport(userId, trackKind, track.id(), reports, "Received");
    }

    /**
     * The sub-tracks / unsub-tracks request entries: [{"trackid"}].
     */
    public static JSONArray toTrackJsonArray(Collection<StatsListener> consumers) {
        JSONArray array = new JSONArray();
        for (StatsListener consumer : consumers) {
            JSONObject item = new JSONObject();
            JsonUtils.put(item, "trackid", consumer.trackId);
            array.put(item);
        }
        return array;
    }

    /**
     * The tracks of a remote offer: [{"trackid", "kind" ("audio"/"video"), "rtpparams"}].
     */
    public static JSONArray toTrackDescriptions(Collection<StatsListener> consumers) {
        JSONArray array = new JSONArray();
        for (StatsListener consumer : consumers) {
            JSONObject item = new JSONObject();
            JsonUtils.put(item, "trackid", consumer.trackId);
            JsonUtils.put(item, "kind", consumer.trackKind.name().toLowerCase(Locale.ROOT));
            // rtpParams stays null until setRtpParams is called.
            JsonUtils.put(item, "rtpparams", consumer.rtpParams);
            array.put(item);
        }
        return array;
    }

    /**
     * Turns the "ssrc" stats report of one track into a QNStatisticsReport. Bit rates come from
     * the byte count since the previous report of the same track (0 on the first); loss is in
     * percent of all packets.
     */
    static final class Meter {

        /**
         * -1 marks that no report has been seen yet, so the first report yields bitrate 0.
         */
        private long lastBytes = -1;
        private double lastTimestamp;

        QNStatisticsReport toReport(String userId, QNTrackKind kind, String trackId, StatsReport[] reports,
                String direction) {
            for (StatsReport statsReport : reports) {
                // Only ssrc reports whose googTrackId equals this track's id count; the first
                // match is used and any later ones are ignored.
                if (!"ssrc".equals(statsReport.type) || !trackId.equals(value(statsReport, "googTrackId"))) {
                    continue;
                }
                // direction picks the counter names, e.g. bytesSent for a producer and
                // bytesReceived for a consumer.
                long bytes = number(statsReport, "bytes" + direction);
                long packets = number(statsReport, "packets" + direction);
                long lost = number(statsReport, "packetsLost");
                int bitrate = 0;
                // Bytes become bits and the millisecond gap becomes seconds: 125000 more bytes
                // over 1000 ms gives 125000*8*1000/1000 = 1000000 bits per second. A timestamp
                // that is not later than the last one leaves 0 and avoids dividing by zero.
                if (lastBytes >= 0 && statsReport.timestamp > lastTimestamp) {
                    bitrate = (int) ((bytes - lastBytes) * 8 * 1000 / (statsReport.timestamp - lastTimestamp));
                }
                // Stored even when no rate could be computed, so the next report has a baseline.
                lastBytes = bytes;
                lastTimestamp = statsReport.timestamp;
                // Loss is taken over received plus lost: 5 lost with 95 received gives 5*100/100 =
                // 5 percent. Integer division truncates, and no packets at all gives 0.
                int lostRate = packets + lost > 0 ? (int) (lost * 100 / (packets + lost)) : 0;

                QNStatisticsReport report = new QNStatisticsReport();
                report.userId = userId;
                report.trackKind = kind;
                if (kind == QNTrackKind.AUDIO) {
                    report.audioBitrate = bitrate;
                    report.audioPacketLostRate = lostRate;
                } else {
                    report.videoBitrate = bitrate;
                    report.videoPacketLostRate = lostRate;
                    report.width = (int) number(statsReport, "googFrameWidth" + direction);
                    report.height = (int) number(statsReport, "googFrameHeight" + direction);
                    report.frameRate = (int) number(statsReport, "googFrameRate" + direction);
                }
                return report;
            }
            // Null when no ssrc report matches this track.
            return null;
        }

        private static String value(StatsReport report, String name) {
            for (StatsReport.Value value : report.values) {
                if (value.name.equals(name)) {
                    return value.value;
                }
            }
            return null;
        }

        private static long number(StatsReport report, String name) {
            String value = value(report, name);
            // A missing value reads as 0; a non-numeric one makes Long.parseLong throw
            // NumberFormatException.
            return value == null ? 0 : Long.parseLong(value);
        }
    }
}
