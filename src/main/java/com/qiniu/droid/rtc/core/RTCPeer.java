/*
 * Wraps one WebRTC peer connection and acts as its observer, forwarding each event to a
 * ConnectionListener tagged with this peer. start() installs the connection, adds any local
 * stream, and runs createOffer followed by setLocalDescription; setRemoteDescription then applies
 * the answer. Two pending lists hold ICE candidates until their side is ready. Each list is
 * swapped to null once flushed, and a null list means later candidates pass straight through. A
 * daemon timer can poll getStats and turn each ssrc report into a QNStatisticsReport, with bitrate
 * computed from byte counts kept per report id.
 */
package com.qiniu.droid.rtc.core;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * One peer connection of the stream engine: the local user's publishing connection, or the
 * connection subscribing one remote user's stream. This side always makes the offer. Local
 * candidates wait until the offer has been handed out, remote ones until the answer is set.
 */
public class RTCPeer implements PeerConnection.Observer {
    private static final String TAG = "RTCPeer";

    private final String userId;
    private final String peerId;
    private final ConnectionListener listener;
    /**
     * Baseline time for the first bitrate of each report id, so that first value averages over the
     * whole time since this peer was made.
     */
    private final long createdMs = System.currentTimeMillis();
    private PeerConnection peerConnection;
    private MediaStream localStream;
    /**
     * Local candidates gathered before the offer is handed out. It becomes null once flushed,
     * after which onIceCandidate forwards candidates directly. Guarded by this.
     */
    private List<IceCandidate> pendingLocalCandidates = new ArrayList<>();
    /**
     * Remote candidates received before the answer is applied. It becomes null once flushed, after
     * which addRemoteIceCandidate applies candidates at once. Guarded by this.
     */
    private List<IceCandidate> pendingRemoteCandidates = new ArrayList<>();
    /**
     * Maps each ssrc report id to {bytes at last report, time in ms}. It is a plain HashMap,
     * touched only inside synchronized toStatisticsReport.
     */
    private final Map<String, long[]> lastBytes = new HashMap<>();
    /**
     * Volatile because isStatisticsEnabled reads it without the lock.
     */
    private volatile boolean statisticsEnabled;
    private Timer statisticsTimer;

    RTCPeer(String userId, String peerId, ConnectionListener listener) {
        this.userId = userId;
        this.peerId = peerId;
        this.listener = listener;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * IdGenerator.generate(streamId, connId).
     */
    public String getPeerId() {
        return peerId;
    }

    public boolean isStatisticsEnabled() {
        return statisticsEnabled;
    }

    /**
     * While enabled, the connection's statistics are reported every periodMs, one report per track.
     */
    public synchronized void setStatisticsEnabled(boolean enabled, int periodMs) {
        // The flag is stored even when no timer can start yet. start() does not start one, so
        // enabling before start gives no reports until this is called again.
        statisticsEnabled = enabled;
        // Any old timer is cancelled first, so repeated calls never leave two polls running.
        if (statisticsTimer != null) {
            statisticsTimer.cancel();
            statisticsTimer = null;
        }
        if (enabled && peerConnection != null) {
            // A daemon thread, so the timer never keeps the process alive; the first poll comes
            // after one period. Timer.schedule rejects a period of zero or less, so periodMs must
            // be positive when enabling. When disabling it is ignored, which is why close() can
            // pass 0.
            statisticsTimer = new Timer("RTCPeer-stats", true);
            statisticsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requestStatistics();
                }
            }, periodMs, periodMs);
        }
    }

    /**
     * Adds the local stream (if any) to the connection and makes the offer.
     */
    void start(PeerConnection connection, MediaStream stream, MediaConstraints constraints) {
        // Set under the lock because the statistics timer and close() read these fields from other
        // threads.
        synchronized (this) {
            peerConnection = connection;
            localStream = stream;
        }
        if (stream != null) {
            connection.addStream(stream);
        }
        // Only failures of createOffer and setLocalDescription are reported; the remaining
        // SdpObserver callbacks don't apply to each step and stay empty.
        connection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription offer) {
                connection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sdp) {
                    }

                    @Override
                    public void onSetSuccess() {
                        // The listener receives the offer before any queued candidate, so the
                        // remote side can match candidates to an offer it already has.
                        listener.onLocalSessionDescription(offer, RTCPeer.this);
                        List<IceCandidate> candidates;
                        synchronized (RTCPeer.this) {
                            // The swap happens under the same lock onIceCandidate uses, so a
                            // candidate arriving concurrently either lands in this list or is
                            // forwarded directly afterwards; none is dropped.
                            candidates = pendingLocalCandidates;
                            pendingLocalCandidates = null;
                        }
                        for (IceCandidate candidate : candidates) {
                            listener.onIceCandidateGenerated(candidate, RTCPeer.this);
                        }
                    }

                    @Override
                    public void onCreateFailure(String error) {
                    }

                    @Override
                    public void onSetFailure(String error) {
                        listener.onPeerConnectionError("setLocalDescription: " + error, RTCPeer.this);
                    }
                }, offer);
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                listener.onPeerConnectionError("createOffer: " + error, RTCPeer.this);
            }

            @Override
            public void onSetFailure(String error) {
            }
        }, constraints);
    }

    void setRemoteDescription(SessionDescription answer) {
        // Needs start() to have run first, since the connection is used here without a null check.
        final PeerConnection connection = peerConnection;
        connection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
            }

            @Override
            public void onSetSuccess() {
                List<IceCandidate> candidates;
                synchronized (RTCPeer.this) {
                    candidates = pendingRemoteCandidates;
                    pendingRemoteCandidates = null;
                }
                for (IceCandidate candidate : candidates) {
                    connection.addIceCandidate(candidate);
                }
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
                listener.onPeerConnectionError("setRemoteDescription: " + error, RTCPeer.this);
            }
        }, answer);
    }

    /**
     * The candidate is queued until the answer is set; after that it goes straight to the
     * connection, outside the lock.
     */
    void addRemoteIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (pendingRemoteCandidates != null) {
                pendingRemoteCandidates.add(candidate);
                return;
            }
        }
        peerConnection.addIceCandidate(candidate);
    }

    /**
     * Stops statistics and closes the connection; the local stream's tracks stay for the next one.
     */
    synchronized void close() {
        // A reentrant call: this method already holds the lock that setStatisticsEnabled takes.
        setStatisticsEnabled(false, 0);
        // A peer closed (room left) while it is still being created has no connection yet.
        if (peerConnection == null) {
            return;
        }
        if (localStream != null) {
            peerConnection.removeStream(localStream);
        }
        peerConnection.dispose();
    }

    /**
     * Runs on the timer thread. It reads the connection under the lock, then requests the stats
     * reports with no track filter.
     */
    private void requestStatistics() {
        PeerConnection connection;
        synchronized (this) {
            connection = peerConnection;
        }
        connection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                for (StatsReport report : reports) {
                    // Only per-stream ssrc reports become statistics; one connection can yield
                    // several per poll, such as one for audio and one for video.
                    if ("ssrc".equals(report.type)) {
                        listener.onStatisticsReport(toStatisticsReport(report), RTCPeer.this);
                    }
                }
            }
        }, null);
    }

    /**
     * One "ssrc" report as statistics of its track: bitrate since the last report, loss in percent,
     * and for video the frame size and rate.
     */
    private synchronized QNStatisticsReport toStatisticsReport(StatsReport report) {
        Map<String, String> values = new HashMap<>();
        for (StatsReport.Value value : report.values) {
            values.put(value.name, value.value);
        }
        // A report holding bytesSent describes sent media; otherwise the Received counters are
        // read. The same suffix selects the frame size and rate keys below.
        String side = values.containsKey("bytesSent") ? "Sent" : "Received";
        long bytes = number(values.get("bytes" + side));
        long packets = number(values.get("packets" + side));
        long lost = number(values.get("packetsLost"));
        long now = System.currentTimeMillis();
        long[] last = lastBytes.get(report.id);
        // First report for this id: count from zero bytes at the time the peer was made.
        if (last == null) {
            last = new long[]{0, createdMs};
        }
        lastBytes.put(report.id, new long[]{bytes, now});
        // Bits per second is the byte delta times 8000 divided by the elapsed milliseconds. For
        // example, 250000 more bytes after 2000 ms gives 250000*8000/2000 = 1000000. A zero or
        // negative interval gives 0 instead of a division by zero.
        int bitrate = now > last[1] ? (int) ((bytes - last[0]) * 8000 / (now - last[1])) : 0;
        // The percentage of packets lost among received plus lost, truncated. For example, 5 lost
        // with 95 received gives 500/100 = 5. With no packets at all the rate is 0.
        int lostRate = packets + lost > 0 ? (int) (lost * 100 / (packets + lost)) : 0;

        QNStatisticsReport statistics = new QNStatisticsReport();
        statistics.userId = userId;
        // Any media type other than audio, including a missing one, is treated as video.
        if ("audio".equals(values.get("mediaType"))) {
            statistics.trackKind = QNTrackKind.AUDIO;
            statistics.audioBitrate = bitrate;
            statistics.audioPacketLostRate = lostRate;
        } else {
            statistics.trackKind = QNTrackKind.VIDEO;
            statistics.videoBitrate = bitrate;
            statistics.videoPacketLostRate = lostRate;
            statistics.width = (int) number(values.get("googFrameWidth" + side));
            statistics.height = (int) number(values.get("googFrameHeight" + side));
            statistics.frameRate = (int) number(values.get("googFrameRate" + side));
        }
        return statistics;
    }

    /**
     * Null or unparsable text becomes 0, so a missing stat never throws.
     */
    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (pendingLocalCandidates != null) {
                pendingLocalCandidates.add(candidate);
                return;
            }
        }
        listener.onIceCandidateGenerated(candidate, this);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        listener.onIceCandidatesRemoved(candidates, this);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        Logging.d(TAG, "ICE " + state + ", peer " + peerId);
        listener.onIceConnectionStateChanged(state, this);
    }

    @Override
    public void onAddStream(MediaStream stream) {
        listener.onRemoteStreamAdded(stream, this);
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        listener.onRemoteStreamRemoved(stream, this);
    }

    /**
     * Signaling, receiving, gathering, data channel and renegotiation events are ignored.
     */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }
}
