// Stand-in for the WebRTC library: a peer connection that makes and accepts SDP text for the tracks
// added (m-lines audio then video, a=mid, a direction, one a=msid:<streamId> <trackId> per track
// sent), raises one host candidate after the local description is set, reports ICE CHECKING then
// CONNECTED once both descriptions are set, raises the remote streams named by the remote
// description's msid lines, and gives one "ssrc" stats report per track counted from what passed
// through it. No media crosses the network. Observer callbacks run on the connection's own thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum BundlePolicy {
        BALANCED, MAXBUNDLE, MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE, REQUIRE
    }

    public enum KeyType {
        RSA, ECDSA
    }

    public enum IceTransportsType {
        NONE, RELAY, NOHOST, ALL
    }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public KeyType keyType = KeyType.ECDSA;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /**
     * Every connection offers only this one loopback host candidate and does no real gathering;
     * the library gathers candidates from the device's network interfaces and any ICE servers.
     */
    static final String HOST_CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";
    private static final String[] KINDS = {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND};
    private static final Random RANDOM = new Random();

    private final Observer observer;
    /**
     * Observer and SdpObserver callbacks run one at a time, in posting order, on this daemon
     * thread; the library calls them from its own native signaling thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PeerConnection");
        thread.setDaemon(true);
        return thread;
    });
    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean gathered;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    private void post(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException disposed) {
            Logging.w("PeerConnection", "disposed, callback dropped");
        }
    }

    public synchronized boolean addStream(MediaStream stream) {
        for (AudioTrack track : stream.audioTracks) {
            senders.add(new RtpSender(track, stream.getId()));
        }
        for (VideoTrack track : stream.videoTracks) {
            senders.add(new RtpSender(track, stream.getId()));
        }
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        List<RtpSender> gone = new ArrayList<>();
        for (RtpSender sender : senders) {
            if (sender.streamId.equals(stream.getId())
                    && (stream.audioTracks.contains(sender.track()) || stream.videoTracks.contains(sender.track()))) {
                gone.add(sender);
            }
        }
        senders.removeAll(gone);
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        // Only the first stream id is kept, and "stream" is used when none is given; the library
        // associates the sender with every id in the list.
        RtpSender sender = new RtpSender(track, streamIds == null || streamIds.isEmpty() ? "stream" : streamIds.get(0));
        senders.add(sender);
        return sender;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        return senders.remove(sender);
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final String sdp;
        synchronized (this) {
            StringBuilder text = header();
            int mid = 0;
            for (String kind : KINDS) {
                List<RtpSender> sending = senders(kind);
                String receive = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
                // A kind with senders is always offered sendonly, never sendrecv as the library
                // does by default; constraints count only through OfferToReceiveAudio/Video for a
                // kind with no sender. For example, one video sender plus OfferToReceiveAudio
                // "true" gives audio recvonly as mid 0, then video sendonly as mid 1.
                if (!sending.isEmpty()) {
                    mediaLine(text, kind, mid++, "sendonly", sending);
                } else if (constraints != null && constraints.isTrue(receive)) {
                    mediaLine(text, kind, mid++, "recvonly", sending);
                }
            }
            sdp = closed ? null : text.toString();
        }
        post(() -> {
            if (sdp == null) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp = null;
        synchronized (this) {
            if (!closed && remoteDescription != null && remoteDescription.type == SessionDescription.Type.OFFER) {
                StringBuilder text = header();
                for (Section offered : Section.parse(remoteDescription.description)) {
                    List<RtpSender> sending = senders(offered.kind);
                    String direction;
                    switch (offered.direction) {
                        case "sendonly":
                            direction = "recvonly";
                            break;
                        case "recvonly":
                            direction = sending.isEmpty() ? "inactive" : "sendonly";
                            break;
                        case "sendrecv":
                            direction = sending.isEmpty() ? "recvonly" : "sendrecv";
                            break;
                        default:
                            direction = "inactive";
                    }
                    if (!direction.startsWith("send")) {
                        sending = Collections.emptyList();
                    }
                    mediaLine(text, offered.kind, offered.mid, direction, sending);
                }
                sdp = text.toString();
            }
        }
        final String answer = sdp;
        post(() -> {
            if (answer == null) {
                sdpObserver.onCreateFailure("no remote offer to answer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer));
            }
        });
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(RANDOM.nextLong() & Long.MAX_VALUE)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private List<RtpSender> senders(String kind) {
        List<RtpSender> list = new ArrayList<>();
        for (RtpSender sender : senders) {
            if (sender.track().kind().equals(kind)) {
                list.add(sender);
            }
        }
        return list;
    }

    private static void mediaLine(StringBuilder text, String kind, Object mid, String direction, List<RtpSender> sending) {
        text.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ")
                .append(kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? "111" : "96").append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=").append(direction).append("\r\n");
        for (RtpSender sender : sending) {
            text.append("a=msid:").append(sender.streamId).append(' ').append(sender.id()).append("\r\n");
        }
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        final boolean ok;
        final boolean gather;
        synchronized (this) {
            // Any text that starts with v=0 is accepted as a description; the library parses the
            // full SDP and fails on malformed or unsupported content.
            ok = !closed && sdp != null && Section.parse(sdp.description) != null;
            if (ok) {
                localDescription = sdp;
            }
            // The single candidate is raised only after the first successful local description,
            // never on later renegotiations.
            gather = ok && !gathered;
            gathered |= gather;
        }
        post(() -> {
            if (!ok) {
                sdpObserver.onSetFailure("invalid local description");
                return;
            }
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            if (gather) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate("0", 0, HOST_CANDIDATE));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            connectIfReady();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        final List<Section> sections = sdp == null ? null : Section.parse(sdp.description);
        final List<MediaStream> added = new ArrayList<>();
        final Map<RtpReceiver, MediaStream> addedReceivers = new LinkedHashMap<>();
        final List<MediaStream> removed = new ArrayList<>();
        final boolean ok;
        synchronized (this) {
            ok = !closed && sections != null;
            if (ok) {
                remoteDescription = sdp;
                Map<String, MediaStream> streams = new LinkedHashMap<>();
                for (Section section : sections) {
                    if (!section.direction.startsWith("send")) {
                        continue;
                    }
                    for (String[] msid : section.msids) {
                        MediaStream stream = remoteStreams.get(msid[0]);
                        if (stream == null) {
                            stream = streams.get(msid[0]);
                        }
                        if (stream == null) {
                            stream = new MediaStream(msid[0]);
                            added.add(stream);
                        }
                        streams.put(msid[0], stream);
                        if (!hasTrack(stream, msid[1])) {
                            // These remote tracks never carry media because nothing crosses the
                            // network, so their counts stay zero unless something in this process
                            // counts into them.
                            RtpReceiver receiver = addRemoteTrack(stream, section.kind, msid[1]);
                            receivers.add(receiver);
                            addedReceivers.put(receiver, stream);
                        }
                    }
                }
                for (Map.Entry<String, MediaStream> entry : remoteStreams.entrySet()) {
                    if (!streams.containsKey(entry.getKey())) {
                        removed.add(entry.getValue());
                    }
                }
                remoteStreams.clear();
                remoteStreams.putAll(streams);
            }
        }
        post(() -> {
            if (!ok) {
                sdpObserver.onSetFailure("invalid remote description");
                return;
            }
            for (MediaStream stream : added) {
                observer.onAddStream(stream);
            }
            for (Map.Entry<RtpReceiver, MediaStream> entry : addedReceivers.entrySet()) {
                observer.onAddTrack(entry.getKey(), new MediaStream[]{entry.getValue()});
            }
            for (MediaStream stream : removed) {
                observer.onRemoveStream(stream);
            }
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            connectIfReady();
        });
    }

    private static boolean hasTrack(MediaStream stream, String trackId) {
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
            if (track.id().equals(trackId)) {
                return true;
            }
        }
        return false;
    }

    private static RtpReceiver addRemoteTrack(MediaStream stream, String kind, String trackId) {
        if (kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
            AudioTrack track = new AudioTrack(trackId, null);
            stream.addTrack(track);
            return new RtpReceiver(track);
        }
        VideoTrack track = new VideoTrack(trackId, null);
        stream.addTrack(track);
        return new RtpReceiver(track);
    }

    /** Runs on the callback thread: NEW goes to CHECKING and CONNECTED once both descriptions are set. */
    private void connectIfReady() {
        synchronized (this) {
            if (closed || localDescription == null || remoteDescription == null
                    || iceState != IceConnectionState.NEW) {
                return;
            }
            // The state jumps straight to CONNECTED and both changes are raised back to back, with
            // no connectivity checks; the library reports CONNECTED only once a candidate pair
            // works.
            iceState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /** Accepted once a remote description is set; nothing is sent to it. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is discarded; the library hands it to ICE and reports whether it was
        // added.
        return !closed && remoteDescription != null;
    }

    /** One "ssrc" report per sending and per receiving track (or only for the given track). */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        final List<StatsReport> reports = new ArrayList<>();
        synchronized (this) {
            if (closed) {
                return false;
            }
            // Each track gives one "ssrc" report built from counts kept in the track, with a
            // millisecond timestamp; the library reports many report types taken from its native
            // stats.
            double now = System.currentTimeMillis();
            for (RtpSender sender : senders) {
                if (track == null || sender.track() == track) {
                    reports.add(report(sender.track(), true, now));
                }
            }
            for (RtpReceiver receiver : receivers) {
                if (track == null || receiver.track() == track) {
                    reports.add(report(receiver.track(), false, now));
                }
            }
        }
        post(() -> statsObserver.onComplete(reports.toArray(new StatsReport[0])));
        return true;
    }

    private static StatsReport report(MediaStreamTrack track, boolean sending, double timestamp) {
        List<StatsReport.Value> values = track.statsValues(sending);
        return new StatsReport("ssrc_" + track.id() + (sending ? "_send" : "_recv"), "ssrc", timestamp,
                values.toArray(new StatsReport.Value[0]));
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            iceState = IceConnectionState.CLOSED;
        }
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    public void dispose() {
        close();
        // Tasks already posted, including the callbacks from close, still run; later posts are
        // dropped with a warning. The library's dispose also disposes the added streams, senders
        // and receivers, and this one does not.
        executor.shutdown();
    }

    /** One m-line of SDP text: its kind, mid, direction and msid pairs. */
    static class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        final List<String[]> msids = new ArrayList<>();

        /** The m-line sections, or null if the text is not SDP. */
        static List<Section> parse(String sdp) {
            if (sdp == null || !sdp.startsWith("v=0")) {
                return null;
            }
            List<Section> sections = new ArrayList<>();
            Section current = null;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    current = new Section();
                    current.kind = line.substring(2, line.indexOf(' ') > 0 ? line.indexOf(' ') : line.length());
                    current.mid = String.valueOf(sections.size());
                    sections.add(current);
                } else if (current == null) {
                    continue;
                } else if (line.startsWith("a=mid:")) {
                    current.mid = line.substring(6);
                } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                        || line.equals("a=recvonly") || line.equals("a=inactive")) {
                    current.direction = line.substring(2);
                } else if (line.startsWith("a=msid:")) {
                    String[] ids = line.substring(7).split(" ");
                    if (ids.length == 2) {
                        current.msids.add(ids);
                    }
                }
            }
            return sections;
        }
    }
}
