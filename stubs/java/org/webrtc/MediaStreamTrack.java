// Stand-in for the WebRTC library: an audio or video track. It counts what passes through it while
// enabled (bytes, packets of up to 1200 bytes, the last frame size, frame times) for
// PeerConnection.getStats.
package org.webrtc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";
    private static final int PACKET_BYTES = 1200;

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;

    private long bytes;
    private long packets;
    private int width;
    private int height;
    private final ArrayDeque<Long> frameTimesNs = new ArrayDeque<>();

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        // Always reports true here; the library returns what the native track reports.
        enabled = enable;
        return true;
    }

    public void dispose() {
        // Only disables the track here; in the library, dispose frees the native track.
        enabled = false;
    }

    synchronized void count(int size, int frameWidth, int frameHeight) {
        bytes += size;
        // The library keeps no such counts. Partial packets round up here: 2500 bytes count as 3
        // packets.
        packets += (size + PACKET_BYTES - 1) / PACKET_BYTES;
        width = frameWidth;
        height = frameHeight;
        frameTimesNs.addLast(System.nanoTime());
        dropOldFrames();
    }

    private void dropOldFrames() {
        long since = System.nanoTime() - 1_000_000_000L;
        while (!frameTimesNs.isEmpty() && frameTimesNs.peekFirst() < since) {
            frameTimesNs.removeFirst();
        }
    }

    /** The values of this track's "ssrc" report, as the sending or the receiving side. */
    synchronized List<StatsReport.Value> statsValues(boolean sending) {
        String side = sending ? "Sent" : "Received";
        List<StatsReport.Value> values = new ArrayList<>();
        values.add(new StatsReport.Value("mediaType", kind));
        values.add(new StatsReport.Value("googTrackId", id));
        values.add(new StatsReport.Value("bytes" + side, String.valueOf(bytes)));
        values.add(new StatsReport.Value("packets" + side, String.valueOf(packets)));
        values.add(new StatsReport.Value("packetsLost", "0"));
        if (VIDEO_TRACK_KIND.equals(kind)) {
            dropOldFrames();
            values.add(new StatsReport.Value("googFrameWidth" + side, String.valueOf(width)));
            values.add(new StatsReport.Value("googFrameHeight" + side, String.valueOf(height)));
            values.add(new StatsReport.Value("googFrameRate" + side, String.valueOf(frameTimesNs.size())));
        }
        return values;
    }
}
