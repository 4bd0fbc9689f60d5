/*
 * Publishes local media tracks over one publishing peer connection that is negotiated through
 * signaling. The public methods only check isClosed() and post work to handler, so the handle*
 * methods run one at a time and each checks isClosed() again. The first add lazily runs
 * createTransport, which sends PUB_PC and waits for a connected event before it stores the
 * returned pcid as the hash. Later adds, removes and ICE restarts renegotiate the same way: create
 * an offer, set it locally, then take the answer from remoteSdp. Producers the server confirms are
 * kept in producers, keyed by local id, and that map drives reconnect, media constraints and
 * statistics.
 */
package com.qiniu.droid.rtc.peer2;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtn.sdp.PubRemoteSdp;
import com.qiniu.droid.rtc.core.RtcError;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.peer.RtcProducer;
import com.qiniu.droid.rtc.signal.EventListener;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class PubTransport extends BaseTransport {

	private static final String TAG = "RTCPubTransport";

	/**
	 * Builds the remote answers from the server responses and the local offers fed to it. It
	 * starts from the offer SDP given to the constructor and is reset on release.
	 */
	private PubRemoteSdp remoteSdp;

	/**
	 * Holds only producers the server has confirmed as published, keyed by getLocalId(). It is
	 * filled by addProducersInternal, entries are removed on unpublish, and it is cleared by
	 * closeTransport.
	 */
	Map<String, RtcProducer> producers;

	public PubTransport(
			SignalClient signalClient,
			PeerEventListener listener,
			String offerSdp,
			PeerConnectionFactory factory) {
		super("RTCPubTransport", signalClient, listener, factory);
		this.remoteSdp = new PubRemoteSdp(offerSdp);
		this.producers = new HashMap<>();
	}

	@Override
	protected void release() {
		// The base release runs first, then remoteSdp is reset, so any later createTransport
		// builds answers from fresh state.
		super.release();
		remoteSdp.reset();
	}

	@Override
	void onError(RtcError err) {
		// The error is logged even after close, but it is passed on only through handleError on
		// the handler thread, which checks isClosed() again.
		Logging.e(TAG, err.getMessage());
		if (isClosed()) {
			return;
		}
		handler.post(() -> handleError(err));
	}

	@Override
	public void onTransportEvent(SignalType signalType, JSONObject message) {
		if (isClosed()) {
			return;
		}
		handler.post(() -> handleTransportEvent(message, signalType));
	}

	public void addProducers(List<RtcProducer> producers) {
		// Notifies by default. Only reconnect passes false.
		addProducers(producers, true);
	}

	public void addProducers(List<RtcProducer> producers, boolean notify) {
		Logging.d(TAG, "addProducers()");

		if (isClosed()) {
			return;
		}

		handler.post(() -> handleAddProducers(producers, notify));
	}

	/**
	 * Returns the live values view of the map, so it reflects later adds and removes rather than a
	 * snapshot.
	 */
	public Collection<RtcProducer> getProducers() {
		return producers.values();
	}

	public void removeProducers(List<RtcProducer> producers) {
		Logging.d(TAG, "removeProducers()");

		if (isClosed()) {
			return;
		}

		handler.post(() -> handleRemoveProducers(producers));
	}

	@Override
	protected Set<SignalType> getSignalTypes() {
		// These are the two types handleTransportEvent acts on. Connected events are subscribed
		// separately and only while setRemoteDescriptionAndWait is waiting.
		return new HashSet<>(Arrays.asList(SignalType.ON_PUB_PC_DISCONNECTED, SignalType.ON_PUB_PC_RESTART_NOTIFY));
	}

	public void muteProducers(List<RtcProducer> producers) {
		Logging.d(TAG, "muteProducers()");

		if (isClosed()) {
			return;
		}

		handler.post(() -> handleMuteProducers(producers));
	}

	@Override
	protected RtcError createTransport() {
		// Runs on the handler thread. Each step returns its error at once, so a failure leaves the
		// hash unset, and handleAddProducers reads that as no pub-pc.
		Logging.d(TAG, "pub-pc, createTransportInternal()");

		try {
			boolean ret = createPeerConnection();
			if (!ret) {
				return new RtcError(20300, "fail to create peerConnection");
			}

			Logging.d(TAG, "pub-pc, createOffer");
			TransportResult<SessionDescription> offerResult =
					createOffer(createConstraints());
			if (offerResult.hasError()) {
				return offerResult.error;
			}

			Logging.d(TAG, "pub-pc, setLocalDescription");
			TransportResult<Boolean> voidTransportResult = setLocalDescription(offerResult.value);
			if (voidTransportResult.hasError()) {
				return voidTransportResult.error;
			}

			String sdp = offerResult.value.description;
			// remoteSdp needs the local offer before setPubPcResponse and createAnswer can pair
			// the server data with it.
			remoteSdp.setOfferSdp(sdp);

			Logging.d(TAG, "pub-pc, sendPubPcMessage");
			JSONObject body = new JSONObject();
			JsonUtils.put(body, "sdp", sdp);

			TransportResult<JSONObject> response = sendSignal(SignalType.PUB_PC, body);
			if (response.hasError()) {
				return response.error;
			}

			// The pcid identifies this pub-pc in every later signal, such as restart, close and
			// events. Without it the transport cannot be addressed, so an empty value aborts with
			// 20400.
			String pcid = response.value.optString("pcid");
			if (TextUtils.isEmpty(pcid)) {
				return new RtcError(20400, "pub-pc, can't find pcid in response!");
			}

			this.remoteSdp.setPubPcResponse(response.value.toString());

			Logging.d(TAG, "pub-pc, create answer");
			SessionDescription answer = remoteSdp.createAnswer();

			Logging.d(TAG, "pub-pc, setRemoteDescription");

			// Unlike the renegotiations, the first setup does not finish on a successful
			// setRemoteDescription. It also waits for the server to report ON_PUB_PC_CONNECTED for
			// this pcid.
			TransportResult<Boolean> asyncResult = setRemoteDescriptionAndWait(answer, pcid);
			if (asyncResult.hasError()) {
				return asyncResult.error;
			}

			// The hash is set only after the connected event. hasHash() therefore means the pub-pc
			// is fully up, and handleTransportEvent accepts events only for this pcid.
			setHash(pcid);

			// The listener is told before the success result is returned, so it learns the hash
			// before any tracks are published.
			if (errorListener != null) {
				((PeerEventListener) errorListener).onPubPcReady(getHash());
			}

			return new RtcError(0, "pub-pc, ready.");
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Interruption returns null instead of an error. handleAddProducers lets null pass its
			// failure check, and its later hasHash() check then skips publishing.
			return null;
		}
	}

	/**
	 * Waits until whichever comes first: a setRemoteDescription failure, a matching connected or
	 * disconnected event, or 6000 ms. Which case happened is read from result rather than from the
	 * return value of await.
	 */
	private TransportResult<Boolean> setRemoteDescriptionAndWait(
			SessionDescription answer, String pcid) throws InterruptedException {

		CountDownLatch countDownLatch = new CountDownLatch(1);

		TransportResult<Boolean> result = new TransportResult<>();

		EventListener listener = (signalType, message) ->
				handlePcStateEvent(pcid, result, countDownLatch, signalType, message);

		List<SignalType> eventType = Arrays.asList(SignalType.ON_PUB_PC_CONNECTED,
				SignalType.ON_PUB_PC_DISCONNECTED);

		// The listener is registered before setRemoteDescription starts, so a connected event that
		// arrives quickly is not lost.
		signalClient.addListener(new HashSet<>(eventType), listener);

		peerConnection.setRemoteDescription(new SdpObserver() {
			@Override
			public void onCreateSuccess(SessionDescription sessionDescription) {

			}

			@Override
			public void onSetSuccess() {
				Logging.d(TAG, "pub-pc, setRemoteDescription success");
			}

			@Override
			public void onCreateFailure(String s) {
			}

			@Override
			public void onSetFailure(String s) {
				result.error = new RtcError(20300, s);
				countDownLatch.countDown();
			}
		}, answer);

		countDownLatch.await(6000, TimeUnit.MILLISECONDS);

		// The listener is removed on every path, including the timeout, so stale events cannot
		// reach the latch or result later.
		signalClient.removeListener(listener);

		// Neither field set means the timeout expired with no matching event and no failure. For
		// example, a 6000 ms wait with no event returns error 20300.
		if (result.value == null && result.error == null) {
			result.error = new RtcError(20300, "no pub-pc connected notification");
		}
		return result;
	}

	/**
	 * Marks each media kind in use as not received, which keeps the offer send-only for that kind.
	 * With only an audio producer there is one mandatory pair, OfferToReceiveAudio=false, plus the
	 * optional DtlsSrtpKeyAgreement=true.
	 */
	private static MediaConstraints createConstraints(boolean hasAudio, boolean hasVideo) {
		MediaConstraints constraints = new MediaConstraints();

		if (hasAudio) {
			constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
		}

		if (hasVideo) {
			constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
		}

		constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

		return constraints;
	}


	/**
	 * Left empty: this transport acts on no incoming tracks.
	 */
	@Override
	public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {

	}

	@Override
	public void onTrack(RtpTransceiver transceiver) {
	}

	@Override
	protected RtcError restartIce() {
		Logging.d(TAG, "restart-ice, restartIceInternal()");
		try {
			if (peerConnection == null) {
				return new RtcError(20300, "fail to get peerConnection");
			}

			JSONObject payload = new JSONObject();
			// The server finds the connection to restart by the stored hash, so this relies on
			// createTransport having succeeded earlier.
			JsonUtils.put(payload, "pcid", getHash());

			TransportResult<JSONObject> response = sendSignal(SignalType.PUB_PC_RESTART, payload);
			if (response.hasError()) {
				return response.error;
			}

			Logging.d(TAG, "restart-ice, parse response");
			// The restart response must reach remoteSdp before createAnswerForOffer, so that the
			// answer carries the server's new parameters.
			this.remoteSdp.setRestartResponse(response.value.toString());

			MediaConstraints constraints;
			// The kinds come from the confirmed producers. An audio plus a video producer gives
			// both OfferToReceive pairs, and an empty map falls back to the no-argument
			// createConstraints.
			if (producers.isEmpty()) {
				constraints = createConstraints();
			} else {
				boolean hasAudio = false;
				boolean hasVideo = false;
				for (RtcProducer producer : producers.values()) {
					if (QNTrackKind.AUDIO.equals(producer.getTrackKind())) {
						hasAudio = true;
					} else if (QNTrackKind.VIDEO.equals(producer.getTrackKind())) {
						hasVideo = true;
					}
				}

				constraints = createConstraints(hasAudio, hasVideo);
			}

			Logging.d(TAG, "restart-ice, createOffer");
			// IceRestart=true makes the new offer carry fresh ICE credentials, which is what
			// triggers the restart.
			constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
			TransportResult<SessionDescription> offerResult =
					createOffer(constraints);
			if (offerResult.hasError()) {
				return offerResult.error;
			}

			Logging.d(TAG, "restart-ice, setLocalDescription");
			TransportResult<Boolean> voidTransportResult = setLocalDescription(offerResult.value);
			if (voidTransportResult.hasError()) {
				return voidTransportResult.error;
			}

			Logging.d(TAG, "restart-ice, create answer");
			SessionDescription answer = remoteSdp.createAnswerForOffer(offerResult.value.description);

			Logging.d(TAG, "restart-ice, setRemoteDescription");
			// Unlike createTransport, no connected event is awaited here. A successful
			// setRemoteDescription alone counts as success.
			voidTransportResult = setRemoteDescription(answer);
			if (voidTransportResult.hasError()) {
				return voidTransportResult.error;
			}

			return new RtcError(0, "pub-pc, restart ice successful.");
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void closeTransport() {
		Logging.d(TAG, "pub-pc, closeTransportInternal()");
		// Without a hash the server never confirmed a pub-pc, so there is nothing to close and
		// producers is left as it is.
		if (TextUtils.isEmpty(getHash())) {
			return;
		}

		JSONObject message = new JSONObject();
		JsonUtils.put(message, "pcid", getHash());
		// The close is sent without waiting for a reply. The map is then cleared, so a later
		// reconnect has nothing to publish again.
		signalClient.send(SignalType.PUB_PC_CLOSE, message);
		producers.clear();
	}

	@Override
	protected void reconnect() {
		// The values are copied into a list first because addProducersInternal writes back into
		// producers while the batch is processed.
		List<RtcProducer> elements = new ArrayList<>(producers.values());
		if (! elements.isEmpty()) {
			addProducers(elements, false);
		}
	}

	@Override
	void refreshStats() {
		// Stats are only useful through the listener, so with no listener or no peer connection no
		// queries are started.
		if (peerConnection == null || errorListener == null) {
			return;
		}

		Collection<RtcProducer> producers = this.producers.values();
		for (RtcProducer producer : producers) {
			collectProducerStats(producer);
		}
	}


	/**
	 * Linear scan comparing each RtpSender.id() with localId. It returns null for a null or empty
	 * list or when nothing matches.
	 */
	private RtpSender findSender(List<RtpSender> senders, String localId) {
		RtpSender sender = null;
		if (senders != null && !senders.isEmpty()) {
			for (RtpSender candi : senders) {
				if (localId.equals(candi.id())) {
					sender = candi;
					break;
				}
			}
		}
		return sender;
	}

	private void collectProducerStats(RtcProducer producer) {

		MediaStreamTrack track = producer.getMediaTrack();

		if (track == null) {
			return;
		}

		// getStats calls back asynchronously, and each report is tied to the producer whose track
		// was queried.
		StatsObserver statsObserver = reports -> handleStatsReports(producer, reports);

		boolean ret = peerConnection.getStats(statsObserver, track);

		if (!ret) {
			Logging.e(TAG, "getStatisticsInfo() returns false!");
		}
	}

	/**
	 * Adds the tracks to the peer connection before signaling. If a later step fails,
	 * handleAddProducers undoes this through recoverPeerConnection.
	 */
	private RtcError addProducersInternal(List<RtcProducer> producers, boolean notify) {
		Logging.d(TAG, "pub-tracks, addProducersInternal()");

		try {
			if (peerConnection == null) {
				return new RtcError(20300, "fail to get peerConnection");
			}
			boolean hasAudio = false;
			boolean hasVideo = false;

			Map<String, RtcProducer> localIdProducers = new HashMap<>();
			for (RtcProducer producer : producers) {
				// Producers that report isPublished() are skipped, so repeating the same list adds
				// no duplicate tracks.
				if (producer.isPublished()) {
					continue;
				}

				if (producer.isAudio()) {
					hasAudio = true;
				} else if (producer.isVideo()) {
					hasVideo = true;
				}
				// Each track is added under a stream id equal to its local id.
				peerConnection.addTrack(producer.getMediaTrack(), Collections.singletonList(producer.getLocalId()));
				localIdProducers.put(producer.getLocalId(), producer);
			}

			// If every producer was already published there is nothing to negotiate, and the
			// method reports success with code 0.
			if (localIdProducers.isEmpty()) {
				return new RtcError(0, "pub-tracks, skip for empty candidates.");
			}

			Logging.d(TAG, "pub-tracks, createOffer");
			TransportResult<SessionDescription> offerResult =
					createOffer(createConstraints(hasAudio, hasVideo));
			if (offerResult.hasError()) {
				return offerResult.error;
			}

			Logging.d(TAG, "pub-tracks, setLocalDescription");
			TransportResult<Boolean> voidTransportResult = setLocalDescription(offerResult.value);
			if (voidTransportResult.hasError()) {
				return voidTransportResult.error;
			}

			Logging.d(TAG, "pub-tracks, sendPubTracksMessage");
			JSONObject payload = new JSONObject();
			JSONArray array = new JSONArray();
			for (RtcProducer producer : localIdProducers.values()) {
				JSONObject json = producer.toJson();
				array.put(json);
			}
			JsonUtils.put(payload, "tracks", array);
			JsonUtils.put(payload, "sdp", offerResult.value.description);

			TransportResult<JSONObject> response =
					sendSignal(SignalType.PUB_TRACKS, payload);
			if (response.hasError()) {
				return response.error;
			}

			JSONArray tracks = response.value.optJSONArray("tracks");
			// The server must report a status for at least one track. An empty or missing array is
			// treated as failure with 20400 after the local description has already been set.
			if (tracks == null || tracks.length() == 0) {
				return new RtcError(20400, "pub-tracks, response empty tracks");
			}

			Logging.d(TAG, "pub-tracks, create answer");
			SessionDescription answer = remoteSdp.createAnswerForOffer(offerResult.value.description);

			Logging.d(TAG, "pub-tracks, setRemoteDescription");
			voidTransportResult = setRemoteDescription(answer);
			if (voidTransportResult.hasError()) {
				return voidTransportResult.error;
			}

			List<RtcProducer> pubProducers = new ArrayList<>();
			// Each response entry is matched back to this batch by localid. Entries missing an id,
			// with a false status, or for an unknown local id are logged and skipped, and the
			// method still returns code 0.
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject status = tracks.optJSONObject(i);

				if (status != null) {
					String localId = status.optString("localid");
					String trackId = status.optString("trackid");
					boolean res = status.optBoolean("status");

					if (TextUtils.isEmpty(localId) || TextUtils.isEmpty(trackId)) {
						Logging.w(TAG, "pub-tracks, hash no localid or trackid");
						continue;
					}

					if (!res) {
						Logging.e(TAG, "pub-tracks, status fail for track it's localId: " + localId);
						continue;
					}

					RtcProducer producer = localIdProducers.get(localId);

					if (producer == null) {
						Logging.e(TAG, "pub-tracks, can't find track. localId : " + localId);
						continue;
					}

					// Only accepted producers get a server track id and enter the shared map. That
					// map is what reconnect, restartIce and refreshStats work from.
					producer.setTrackId(trackId);

					this.producers.put(producer.getLocalId(), producer);

					pubProducers.add(producer);
				}
			}

			// reconnect passes notify=false, so publishing again after a reconnect does not
			// report the producers a second time.
			if (notify && errorListener != null && !pubProducers.isEmpty()) {
				((PeerEventListener) errorListener).onProducersPublished(pubProducers);
			}

			return new RtcError(0, "pub-tracks successful.");
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Undoes the addTrack calls of a failed publish. For each producer still reporting
	 * isPublished() false, it removes the sender whose id equals the producer's local id.
	 */
	final void recoverPeerConnection(List<RtcProducer> producers) {

		Logging.d(TAG, "pub-tracks, recoverPeerConnect()");

		if (peerConnection == null) {
			return;
		}

		for (RtcProducer producer : producers) {
			if (producer.isPublished()) {
				continue;
			}

			RtpSender sender = findSender(peerConnection.getSenders(), producer.getLocalId());

			if (sender != null) {
				peerConnection.removeTrack(sender);
			}
		}
	}

	final RtcError removeProducersInternal(List<RtcProducer> producers) {

		Logging.d(TAG, "pub-tracks, removeProducersInternal()");
		try {
			if (peerConnection == null) {
				return new RtcError(20300, "fail to get peerConnection");
			}

			List<RtcProducer> unpubProducers = new ArrayList<>();

			// Response entries carry only trackid, so lookups here are keyed by server track id
			// rather than local id. Two producers with the same track id leave only the last one.
			Map<String, RtcProducer> trackIdProducers = new HashMap<>();
			for (RtcProducer producer : producers) {
				trackIdProducers.put(producer.getTrackId(), producer);
			}

			Logging.d(TAG, "unpub-tracks, sendUnPubTracksMessage");
			JSONObject payload = new JSONObject();
			JSONArray array = new JSONArray();
			for (RtcProducer producer : producers) {
				// Every given producer is sent, whether or not it is in the map.
				JSONObject json = producer.toUnpubJson();
				array.put(json);
			}
			JsonUtils.put(payload, "tracks", array);

			TransportResult<JSONObject> response = sendSignal(SignalType.UNPUB_TRACKS, payload);
			if (response.hasError()) {
				return response.error;
			}

			JSONArray tracks = response.value.optJSONArray("tracks");
			if (null == tracks || tracks.length() == 0) {
				return new RtcError(20400, "unpub-tracks, response empty tracks");
			}

			for (int i = 0; i < tracks.length(); i++) {
				JSONObject status = tracks.optJSONObject(i);

				if (null == status) {
					Logging.w(TAG, "dummy track info");
					continue;
				}

				String trackId = status.optString("trackid");

				RtcProducer producer = trackIdProducers.get(trackId);

				if (producer == null) {
					Logging.w(TAG, "can't find producer from candidates");
					continue;
				}

				// State is reset only for tracks the server lists back. Given producers missing
				// from the response stay published, both locally and in the map.
				producer.resetPublishState();
				this.producers.remove(producer.getLocalId());

				RtpSender sender = findSender(peerConnection.getSenders(), producer.getLocalId());

				if (sender != null) {
					peerConnection.removeTrack(sender);
				} else {
					Logging.w(TAG, "can't find rtpSender for " + producer.getLocalId());
				}

				unpubProducers.add(producer);
			}

			Logging.d(TAG, "unpub-tracks, createOffer");
			MediaConstraints mediaConstraints;
			// The kinds are recomputed from the producers that remain after the removals, so
			// removing the last video track drops the OfferToReceiveVideo pair.
			if (this.producers.isEmpty()) {
				mediaConstraints = createConstraints();
			} else {
				boolean hasAudio = false;
				boolean hasVideo = false;
				for (RtcProducer producer : this.producers.values()) {
					if (QNTrackKind.AUDIO.equals(producer.getTrackKind())) {
						hasAudio = true;
					} else if (QNTrackKind.VIDEO.equals(producer.getTrackKind())) {
						hasVideo = true;
					}
				}

				mediaConstraints = createConstraints(hasAudio, hasVideo);
			}

			TransportResult<SessionDescription> offerResult =
					createOffer(mediaConstraints);
			if (offerResult.hasError()) {
				return offerResult.error;
			}

			Logging.d(TAG, "unpub-tracks, setLocalDescription");
			// Only the local description is set here. No answer is built from remoteSdp in this
			// method.
			TransportResult<Boolean> voidTransportResult = setLocalDescription(offerResult.value);
			if (voidTransportResult.hasError()) {
				return voidTransportResult.error;
			}

			// The listener is called whenever one is set, even when no response entry matched and
			// the list is empty.
			if (errorListener != null) {
				((PeerEventListener) errorListener).onProducersUnpublished(unpubProducers);
			}

			return new RtcError(0, "pub-tracks successful.");
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The state of each candidate is copied onto the stored producer with the same local id.
	 * Candidates that are not published are skipped, so the stored objects hold the mute state
	 * that is reported.
	 */
	final void muteTracksInternal(List<RtcProducer> candidates) {

		List<RtcProducer> mutedProducers = new ArrayList<>();
		for (RtcProducer candidate : candidates) {
			RtcProducer producer = producers.get(candidate.getLocalId());
			if (producer == null) {
				Logging.w(TAG, "mute-tracks, can't find track");
				continue;
			}

			if (candidate.isMuted()) {
				producer.markMuted();
			} else {
				producer.markUnmuted();
			}

			mutedProducers.add(producer);
		}

		if (mutedProducers.isEmpty()) {
			return;
		}

		try{
			Logging.d(TAG, "mute-tracks, sendMuteTracksNotify()");
			JSONObject payload = new JSONObject();
			JSONArray array = new JSONArray();
			for (RtcProducer producer : mutedProducers) {
				JSONObject json = producer.toMuteJson();
				array.put(json);
			}
			JsonUtils.put(payload, "tracks", array);

			// A signaling error is only logged. The local mute state has already changed and the
			// listener below is still notified.
			TransportResult<JSONObject> response = sendSignal(SignalType.MUTE_TRACKS, payload);
			if (response.hasError()) {
				Logging.d(TAG, response.error.getMessage());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (errorListener != null) {
			((PeerEventListener) errorListener).onProducersMuted(mutedProducers);
		}
	}

	/**
	 * Runs on the handler thread. It checks again because the transport may have closed between
	 * the post and this call.
	 */
	private void handleError(RtcError err) {
		if (isClosed()) {
			return;
		}

		if (errorListener != null) {
			errorListener.onError(err);
		}
	}

	private void handleStatsReports(RtcProducer producer, StatsReport[] reports) {
		// The producer turns the raw WebRTC reports into one QNStatisticsReport. A null result
		// means there is nothing to report.
		QNStatisticsReport report = producer.toStatisticsReport(reports);
		// refreshStats starts a query only when errorListener is set.
		if (report == null) {
			return;
		}

		((PeerEventListener) errorListener).onStatisticsReport(report);
	}

	private void handleMuteProducers(List<RtcProducer> producers) {
		if (isClosed()) {
			return;
		}

		// A null or empty list is ignored without any signaling.
		if (producers != null && !producers.isEmpty()) {
			muteTracksInternal(producers);
			return;
		}

		Logging.d(TAG, "mute-tracks, skip pub empty producers");
	}

	private void handleAddProducers(List<RtcProducer> producers, boolean notify) {
		if (isClosed()) {
			return;
		}

		// the pub-pc is created lazily before the first tracks are published
		if (!hasHash()) {
			// createTransport is synchronous and may block for up to the 6000 ms connection wait,
			// so nothing else posted to handler runs meanwhile.
			RtcError createError = createTransport();
			if (createError != null && !createError.isSuccess()) {
				RtcError fatalError;
				// Codes 20102, 20300, 10053 and 20400 are all reported as 20500 with the original
				// message. Codes 10052 and 10055 retry after 1000 ms, and any other code is
				// forwarded unchanged.
				if (createError.getCode() == 20102) {
					fatalError = new RtcError(20500, createError.getMessage());
				} else if (createError.getCode() == 20300 || createError.getCode() == 10053
						|| createError.getCode() == 20400) {
					Logging.e(TAG, "pub-pc, param error, sdk dev, please check!!!!");
					fatalError = new RtcError(20500, createError.getMessage());
				} else if (createError.getCode() == 10052 || createError.getCode() == 10055) {
					Logging.w(TAG, createError.getMessage());
					// Retries go through addProducers(List), so they always notify, even if this call
					// had notify=false.
					handler.postDelayed(() -> addProducers(producers), 1000L);
					return;
				} else {
					onError(createError);
					return;
				}
				onError(fatalError);
				return;
			}
		}

		// This check comes after creation, so an empty list still brings the pub-pc up.
		if (producers == null || producers.isEmpty()) {
			Logging.d(TAG, "pub-tracks, skip pub empty producers");
			return;
		}

		// Reached when createTransport returned null, for example after an interrupt. The hash is
		// still unset, so publishing cannot go ahead.
		if (!hasHash()) {
			Logging.e(TAG, "pub-tracks, skip because of failure when creating pub-pc");
			return;
		}

		RtcError error = addProducersInternal(producers, notify);
		// A null result, returned on interrupt, ends the call here like a success, with no
		// recovery or listener call.
		if (error == null || error.isSuccess()) {
			return;
		}

		// Tracks from the failed attempt are removed first, so a retry's addTrack starts from a
		// clean sender list.
		recoverPeerConnection(producers);
		if (errorListener != null) {
			((PeerEventListener) errorListener).onProducersPublishFailed(producers);
		}

		RtcError fatalError;
		// Failure codes are mapped the same way as for creation: 20300, 20102, 10063, 10051, 10053
		// and 20400 become 20500. Codes 10052, 10055 and 10061 retry after 1000 ms, and any other
		// code is forwarded unchanged.
		if (error.getCode() == 20300 || error.getCode() == 20102 || error.getCode() == 10063) {
			fatalError = new RtcError(20500, error.getMessage());
		} else if (error.getCode() == 10051 || error.getCode() == 10053 || error.getCode() == 20400) {
			Logging.e(TAG, "pub-tracks, state error, sdk dev, please check!!!!");
			fatalError = new RtcError(20500, error.getMessage());
		} else if (error.getCode() == 10052 || error.getCode() == 10055) {
			Logging.w(TAG, error.getMessage());
			handler.postDelayed(() -> addProducers(producers), 1000L);
			return;
		} else if (error.getCode() == 10061) {
			Logging.w(TAG, error.getMessage());
			handler.postDelayed(() -> addProducers(producers), 1000L);
			return;
		} else {
			onError(error);
			return;
		}
		onError(fatalError);
	}

	private void handleTransportEvent(JSONObject message, SignalType signalType) {
		if (isClosed()) {
			return;
		}

		// Only events whose pcid equals the current hash are handled. After setHash(null) below,
		// every event for the old connection fails this check.
		String pcid = message.optString("pcid");
		if (TextUtils.isEmpty(pcid) || !pcid.equals(getHash())) {
			Logging.w(TAG, "receive " + signalType.getWireName()
					+ " message doesn't belong to me. only in reconnect, otherwise, please check!!!!");
			return;
		}

		if (signalType == SignalType.ON_PUB_PC_DISCONNECTED) {
			// With signaling down a rebuild cannot reach the server. The hash is kept, so a later
			// disconnect event can still trigger the reconnect.
			if (!signalClient.isConnected()) {
				Logging.w(TAG, "skip auto reconnect. waiting for signal reconnected.");
				return;
			}
			// Clearing the pcid makes later events for the old connection be ignored.
			// reconnect then adds every stored producer again without notifying.
			setHash(null);
			handler.post(this::reconnect);
		} else if (signalType == SignalType.ON_PUB_PC_RESTART_NOTIFY) {
			Logging.d(TAG, "on-pubpc-restart-notify");
			// The result of restartIce is discarded, so a failed restart is neither reported nor
			// retried here.
			handler.post(() -> restartIce());
		}
	}

	// Completes the wait in setRemoteDescriptionAndWait once the server reports this pub-pc's state.
	private static void handlePcStateEvent(String pcid, TransportResult<Boolean> result,
			CountDownLatch countDownLatch, SignalType signalType, JSONObject message) {
		String eventPcid = message.optString("pcid");
		if (TextUtils.isEmpty(eventPcid) || !eventPcid.equals(pcid)) {
			Logging.d(TAG, "pub-pc, receive message doesn't belong to me.");
			return;
		}

		Logging.d(TAG, "pub-pc, " + signalType.getWireName());
		// Only CONNECTED and DISCONNECTED are subscribed, so every other matching event is the
		// disconnect and becomes error 20300. A second countDown after the first has no effect.
		if (signalType == SignalType.ON_PUB_PC_CONNECTED) {
			result.value = Boolean.TRUE;
		} else {
			result.error = new RtcError(20300, "pub-pc, " + signalType.getWireName());
		}
		countDownLatch.countDown();
	}

	private void handleRemoveProducers(List<RtcProducer> producers) {
		if (isClosed()) {
			return;
		}

		if (producers == null || producers.isEmpty()) {
			Logging.d(TAG, "pub-tracks, skip pub empty producers");
			return;
		}

		RtcError error = removeProducersInternal(producers);
		// Only code 20102 gets a local cleanup. Other errors are just logged and leave the
		// producers and senders in place.
		if (error != null && !error.isSuccess()) {
			Logging.e(TAG, error.getMessage());
			if (error.getCode() == 20102) {
				// Every given producer is unpublished locally without server confirmation: its
				// state is reset, it leaves the map, and its sender is removed.
				List<RtcProducer> unpubProducers = new ArrayList<>();
				for (RtcProducer producer : producers) {
					producer.resetPublishState();
					this.producers.remove(producer.getLocalId());

					RtpSender sender = findSender(peerConnection.getSenders(), producer.getLocalId());

					if (sender != null) {
						peerConnection.removeTrack(sender);
					} else {
						Logging.w(TAG, "can't find rtpSender for " + producer.getLocalId());
					}

					unpubProducers.add(producer);
				}

				// The listener hears about the local cleanup just as it would about a
				// server-confirmed unpublish.
				if (errorListener != null) {
					((PeerEventListener) errorListener).onProducersUnpublished(unpubProducers);
				}
			}
		}
	}
}
