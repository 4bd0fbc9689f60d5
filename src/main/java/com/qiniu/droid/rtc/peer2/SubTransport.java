/*
 * Manages the receiving peer connection. It asks the signal server for a sub-pc, then for each
 * subscribe, unsubscribe, remote removal or ICE restart it builds a remote offer from the current
 * consumers map through SubRemoteSdp, applies it, creates an answer and applies that locally.
 * Public entry points only post work to the handler, where the setup path blocks on a latch. The
 * hash holds the sub-pc id once setup has finished; while it is absent, adding consumers first
 * creates the transport. Incoming tracks are matched to consumers by track id, and stats are
 * pulled per track on refreshStats.
 */
package com.qiniu.droid.rtc.peer2;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.peer.StatsListener;
import com.qiniu.droid.rtc.signal.EventListener;
import com.qiniu.droid.rtn.sdp.SubRemoteSdp;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.core.RtcError;
import com.qiniu.droid.rtc.util.IdGenerator;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class SubTransport extends BaseTransport {

    static final String TAG = "RTCSubTransport";
    /**
     * Builds every remote offer; createTransport gives it the sub-pc reply and restartIce the new
     * ICE parameters before their offers.
     */
    private SubRemoteSdp remoteSdp;
    /**
     * Subscribed consumers keyed by the track id the server confirmed; every offer after setup
     * lists exactly these, and onAddTrack, refreshStats and reconnect read it.
     */
    private Map<String, StatsListener> consumers;

    public SubTransport(SignalClient signalClient, PeerEventListener peerEventListener, String uid,
        PeerConnectionFactory factory) {
        super(TAG, signalClient, peerEventListener, factory);
        // A freshly generated id per transport goes into SubRemoteSdp together with the uid.
        String recvStreamId = "receive-stream-" + IdGenerator.generateId();
        remoteSdp = new SubRemoteSdp(uid, recvStreamId);
        consumers = new HashMap<>();
    }

    /**
     * Applies the answer, then waits up to 6000 ms for the server to report the sub-pc with this
     * pcId. The result gets value TRUE on connected, an error with code 20300 on disconnect or on
     * a local set failure, and the same code with "no sub-pc notification" if the wait ends with
     * neither.
     */
    private TransportResult<Boolean> setLocalDescriptionAndWait(SessionDescription sdp, String pcId)
        throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final TransportResult<Boolean> result = new TransportResult<>();
        // The listener is registered before setLocalDescription, so a notice that arrives right
        // after the description is applied is not lost.
        EventListener listener = (type, data) -> onSubPcNotification(pcId, result, latch, type, data);
        signalClient.addListener(new HashSet<>(
            Arrays.asList(SignalType.ON_SUB_PC_CONNECTED, SignalType.ON_SUB_PC_DISCONNECTED)), listener);

        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
            }

            @Override
            public void onSetSuccess() {
                Logging.d(TAG, "sub-pc, setRemoteDescription success");
            }

            @Override
            public void onCreateFailure(String s) {
            }

            @Override
            public void onSetFailure(String s) {
                // A set failure ends the wait at once; onSetSuccess does not count down, so
                // success still waits for the server's notice.
                result.error = new RtcError(20300, s);
                latch.countDown();
            }
        }, sdp);

        try {
            // The boolean from await is ignored; a timeout shows up below as a result with neither
            // value nor error. The listener is removed in finally, even when the wait is
            // interrupted.
            latch.await(6000L, TimeUnit.MILLISECONDS);
        } finally {
            signalClient.removeListener(listener);
        }
        // Example: nothing arrives within 6000 ms, so value and error are both null and the result
        // becomes error 20300.
        if (result.value == null && result.error == null) {
            result.error = new RtcError(20300, "no sub-pc notification");
        }
        return result;
    }

    // Completes the wait for the sub-pc connection state sent by the signal server
    static void onSubPcNotification(String pcId, TransportResult<Boolean> result, CountDownLatch latch,
        SignalType type, JSONObject data) {
        String msgPcId = data.optString("pcid");
        // Notices for other pcids are logged and leave the latch alone, so the waiter keeps
        // waiting for its own.
        if (!TextUtils.isEmpty(msgPcId) && msgPcId.equals(pcId)) {
            Logging.d(TAG, "sub-pc, " + type.getWireName());
            if (type == SignalType.ON_SUB_PC_CONNECTED) {
                result.value = Boolean.TRUE;
            } else {
                result.error = new RtcError(20300, "sub-pc, " + type.getWireName());
            }
            latch.countDown();
            return;
        }
        Logging.e(TAG, "sub-pc, receive message doesn't belong to me.");
    }

    private void collectStats(StatsListener consumer) {
        MediaStreamTrack track = consumer.getTrack();
        if (track == null) {
            return;
        }

        // Stats are requested for this one track and come back through onStatsReport; a false
        // return is only logged.
        if (!peerConnection.getStats(reports -> onStatsReport(consumer, reports), track)) {
            Logging.e(TAG, "getStatisticsInfo() returns false!");
        }
    }

    /**
     * Turns the raw reports into one report through the consumer and forwards it to the listener;
     * a null result is dropped.
     */
    void onStatsReport(StatsListener consumer, StatsReport[] reports) {
        QNStatisticsReport report = consumer.toStatisticsReport(reports);
        if (report == null) {
            return;
        }
        ((PeerEventListener) errorListener).onStatisticsReport(report);
    }

    /**
     * Handler-side body of remoteRemoveConsumers. A missing hash is only logged, and the removal
     * still runs against the current map. A null result from the internal call, which comes from
     * an interrupt, is not logged.
     */
    void handleRemoteRemoveConsumers(List<StatsListener> consumerList) {
        if (isClosed()) {
            return;
        }
        if (!hasHash()) {
            Logging.e(TAG, "unsub-tracks, skip because of sub-pc hasn't established");
        }
        if (consumerList == null || consumerList.isEmpty()) {
            Logging.d(TAG, "unsub-tracks, skip pub empty producers");
            return;
        }
        RtcError removeRes = remoteRemoveConsumersInternal(consumerList);
        if (removeRes != null && !removeRes.isSuccess()) {
            Logging.e(TAG, removeRes.getMessage());
        }
    }

    /**
     * Handler-side body of removeConsumers, with the same guards; the request itself goes through
     * removeConsumersInternal.
     */
    void handleRemoveConsumers(List<StatsListener> consumerList) {
        if (isClosed()) {
            return;
        }
        if (!hasHash()) {
            Logging.e(TAG, "unsub-tracks, skip because of sub-pc hasn't established");
        }
        if (consumerList == null || consumerList.isEmpty()) {
            Logging.d(TAG, "unsub-tracks, skip pub empty producers");
            return;
        }
        RtcError removeRes = removeConsumersInternal(consumerList);
        if (removeRes != null && !removeRes.isSuccess()) {
            Logging.e(TAG, removeRes.getMessage());
        }
    }

    /**
     * Handler-side body of addConsumers and of its delayed retries. It creates the sub-pc on
     * demand and then subscribes the list. Failure codes map as follows: 20102 and 20300 become
     * 20501; 20400 is logged and also becomes 20501; 10052 and 10055, plus 10062 when subscribing,
     * post the whole call again after 1000 ms; any other code is reported unchanged.
     */
    private void handleAddConsumers(List<StatsListener> consumerList) {
        if (isClosed()) {
            return;
        }
        // create the sub-pc first when it isn't there yet
        if (!hasHash()) {
            RtcError createRes = createTransport();
            if (createRes != null && !createRes.isSuccess()) {
                int code = createRes.getCode();
                if (code == 20102 || code == 20300) {
                    onError(new RtcError(20501, createRes.getMessage()));
                } else if (code == 20400) {
                    Logging.e(TAG, "sub-pc, param error, sdk dev, please check!!!!");
                    onError(new RtcError(20501, createRes.getMessage()));
                } else if (code == 10052 || code == 10055) {
                    Logging.w(TAG, createRes.getMessage());
                    // The retry re-enters this method with the same list, so creation is tried
                    // again if there is still no hash.
                    handler.postDelayed(() -> handleAddConsumers(consumerList), 1000L);
                } else {
                    onError(createRes);
                }
                return;
            }
        }
        // The empty check comes after creation, so an empty list still sets up the sub-pc.
        if (consumerList == null || consumerList.isEmpty()) {
            Logging.d(TAG, "sub-tracks, skip sub empty consumers");
            return;
        }
        // Reached with no hash when createTransport returned null after an interrupt, because a
        // null result skips the error branch above.
        if (!hasHash()) {
            Logging.e(TAG, "sub-tracks, skip because of failure when creating sub-pc");
            return;
        }
        RtcError subRes = addConsumersInternal(consumerList);
        if (subRes != null && !subRes.isSuccess()) {
            int code = subRes.getCode();
            if (code == 20102 || code == 20300) {
                onError(new RtcError(20501, subRes.getMessage()));
            } else if (code == 20400) {
                Logging.e(TAG, "sub tracks, state error, sdk dev, please check!!!!");
                onError(new RtcError(20501, subRes.getMessage()));
            } else if (code == 10052 || code == 10055 || code == 10062) {
                Logging.w(TAG, subRes.getMessage());
                handler.postDelayed(() -> handleAddConsumers(consumerList), 1000L);
            } else {
                onError(subRes);
            }
        }
    }

    /**
     * Sends SUB_TRACKS for the candidates, keeps those the server marks with status true, then
     * renegotiates with an offer that lists every subscribed consumer. Returns a code 0 result
     * when done or when nothing was accepted, the error of the first failing step, or null if
     * interrupted.
     */
    final RtcError addConsumersInternal(List<StatsListener> consumerList) {
        Logging.d(TAG, "addConsumersInternal()");
        try {
            if (peerConnection == null) {
                return new RtcError(20300, "fail to get peerConnection");
            }

            // Keyed by track id, so duplicates in the input collapse to the last one and each id
            // is sent once.
            Map<String, StatsListener> candidates = new HashMap<>();
            for (StatsListener consumer : consumerList) {
                candidates.put(consumer.getTrackId(), consumer);
            }

            Logging.d(TAG, "sub-tracks, sendSubTracksMessage");
            JSONObject data = new JSONObject();
            JsonUtils.put(data, "tracks", StatsListener.toTrackJsonArray(candidates.values()));
            TransportResult<JSONObject> subTracksRes = sendSignal(SignalType.SUB_TRACKS, data);
            if (subTracksRes.hasError()) {
                return subTracksRes.error;
            }

            Logging.d(TAG, "sub-tracks, handlerSubTracksResponse");
            JSONArray tracksArray = subTracksRes.value.optJSONArray("tracks");
            // A missing or empty tracks array is error 20400, which handleAddConsumers turns into
            // 20501.
            if (tracksArray == null || tracksArray.length() == 0) {
                return new RtcError(20400, "sub-tracks, response empty tracks");
            }

            List<StatsListener> addedConsumers = new ArrayList<>();
            for (int i = 0; i < tracksArray.length(); i++) {
                JSONObject trackItem = tracksArray.optJSONObject(i);
                if (trackItem == null) {
                    continue;
                }

                String trackId = trackItem.optString("trackid");
                boolean status = trackItem.optBoolean("status");
                JSONObject rtpParams = trackItem.optJSONObject("rtpparams");
                StatsListener consumer = candidates.get(trackId);
                // Reply entries whose trackid was not requested are skipped.
                if (consumer == null) {
                    Logging.w(TAG, "sub-tracks, can't find track in candidates");
                } else if (status) {
                    consumer.setRtpParams(rtpParams);
                    addedConsumers.add(consumer);
                    // Stored before renegotiation, so onAddTrack can find the consumer by id once
                    // the new remote description brings its track.
                    consumers.put(trackId, consumer);
                } else {
                    Logging.e(TAG, "sub-tracks, status fail for track it's trackId: " + trackId);
                }
            }

            // Example: three tracks are requested and the server rejects all three; nothing is
            // renegotiated and a code 0 result comes back.
            if (addedConsumers.isEmpty()) {
                return new RtcError(0, "sub-tracks, skip for empty candidates.");
            }

            // create remote sdp
            Logging.d(TAG, "sub-tracks, createOfferSdp");
            JSONObject tracksObject = new JSONObject();
            // Built from the whole map, not only the new entries, so tracks already received stay
            // in the offer.
            JsonUtils.put(tracksObject, "tracks", StatsListener.toTrackDescriptions(consumers.values()));
            SessionDescription remoteSdp = this.remoteSdp.createOffer(tracksObject.toString());

            // set remote sdp
            Logging.d(TAG, "sub-tracks, setRemoteDescription");
            TransportResult<Boolean> setRemoteSdpRes = setRemoteDescription(remoteSdp);
            if (setRemoteSdpRes.hasError()) {
                return setRemoteSdpRes.error;
            }

            // get answer
            Logging.d(TAG, "sub-tracks, createAnswer");
            TransportResult<SessionDescription> answerRes = createAnswer(createConstraints());
            if (answerRes.hasError()) {
                return answerRes.error;
            }

            // set local sdp
            Logging.d(TAG, "sub-tracks, setLocalDescription");
            TransportResult<Boolean> setLocalSdpRes = setLocalDescription(answerRes.value);
            if (setLocalSdpRes.hasError()) {
                return setLocalSdpRes.error;
            }

            // The listener gets only the consumers accepted by this call.
            if (errorListener != null) {
                ((PeerEventListener) errorListener).onConsumersAdded(addedConsumers);
            }
            return new RtcError(0, "sub-tracks successful.");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends UNSUB_TRACKS for the given consumers but removes from the map only the ids the reply
     * lists. Each removed consumer is closed before the offer is rebuilt from what remains.
     */
    final RtcError removeConsumersInternal(List<StatsListener> consumerList) {
        Logging.d(TAG, "removeConsumersInternal()");
        try {
            if (peerConnection == null) {
                return new RtcError(20300, "fail to get peerConnection");
            }

            Logging.d(TAG, "unsub-tracks, sendUnSubTracksMessage");
            JSONObject data = new JSONObject();
            JsonUtils.put(data, "tracks", StatsListener.toTrackJsonArray(consumerList));
            TransportResult<JSONObject> unSubTracksRes = sendSignal(SignalType.UNSUB_TRACKS, data);
            if (unSubTracksRes.hasError()) {
                return unSubTracksRes.error;
            }

            Logging.d(TAG, "unsub-tracks, handlerUnSubTracksResponse");
            JSONArray tracksArray = unSubTracksRes.value.optJSONArray("tracks");
            if (tracksArray == null || tracksArray.length() == 0) {
                return new RtcError(20400, "sub-tracks, response empty tracks");
            }

            List<StatsListener> removedConsumers = new ArrayList<>();
            for (int i = 0; i < tracksArray.length(); i++) {
                JSONObject trackItem = tracksArray.optJSONObject(i);
                if (trackItem == null) {
                    continue;
                }

                String trackId = trackItem.optString("trackid");
                // An id the map no longer holds is only logged.
                StatsListener consumer = consumers.remove(trackId);
                if (consumer == null) {
                    Logging.w(TAG, "unsub-tracks, can't find track in consumers");
                } else {
                    consumer.close();
                    removedConsumers.add(consumer);
                }
            }

            // Example: the reply lists two ids and neither is in the map; the result is code 0 and
            // no renegotiation happens.
            if (removedConsumers.isEmpty()) {
                return new RtcError(0, "unsub-tracks, skip for empty closed consumers.");
            }

            // create remote sdp
            Logging.d(TAG, "unsub-tracks, createOfferSdp");
            JSONObject tracksObject = new JSONObject();
            // The offer lists only the remaining consumers, so the removed tracks are left out of
            // it.
            JsonUtils.put(tracksObject, "tracks", StatsListener.toTrackDescriptions(consumers.values()));
            SessionDescription remoteSdp = this.remoteSdp.createOffer(tracksObject.toString());

            // set remote sdp
            Logging.d(TAG, "unsub-tracks, setRemoteDescription");
            TransportResult<Boolean> setRemoteSdpRes = setRemoteDescription(remoteSdp);
            if (setRemoteSdpRes.hasError()) {
                return setRemoteSdpRes.error;
            }

            // get answer
            Logging.d(TAG, "unsub-tracks, createAnswer");
            TransportResult<SessionDescription> answerRes = createAnswer(createConstraints());
            if (answerRes.hasError()) {
                return answerRes.error;
            }

            // set local sdp
            Logging.d(TAG, "unsub-tracks, setLocalDescription");
            TransportResult<Boolean> setLocalSdpRes = setLocalDescription(answerRes.value);
            if (setLocalSdpRes.hasError()) {
                return setLocalSdpRes.error;
            }

            if (errorListener != null) {
                ((PeerEventListener) errorListener).onConsumersRemoved(removedConsumers);
            }
            return new RtcError(0, "unsub-tracks successful.");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removal for tracks gone on the remote side: no request is sent, and entries come straight
     * from the input list by track id. They are closed with remoteClose, and onConsumersRemoved is
     * not called.
     */
    final RtcError remoteRemoveConsumersInternal(List<StatsListener> consumerList) {
        Logging.d(TAG, "remoteRemoveConsumersInternal()");
        try {
            if (peerConnection == null) {
                return new RtcError(20300, "fail to get peerConnection");
            }

            List<StatsListener> removedConsumers = new ArrayList<>();
            for (int i = 0; i < consumerList.size(); i++) {
                String trackId = consumerList.get(i).getTrackId();
                // Ids come from the input consumers, not from a server reply, and the entry taken
                // from the map is the one that gets closed.
                StatsListener consumer = consumers.remove(trackId);
                if (consumer == null) {
                    Logging.w(TAG, "remote-unsub-tracks, can't find track in consumers");
                } else {
                    consumer.remoteClose();
                    removedConsumers.add(consumer);
                }
            }

            if (removedConsumers.isEmpty()) {
                return new RtcError(0, "unsub-tracks, skip for empty closed consumers.");
            }

            // create remote sdp
            Logging.d(TAG, "remote-unsub-tracks, createOfferSdp");
            JSONObject tracksObject = new JSONObject();
            // Renegotiates with the remaining consumers through the same steps as
            // removeConsumersInternal.
            JsonUtils.put(tracksObject, "tracks", StatsListener.toTrackDescriptions(consumers.values()));
            SessionDescription remoteSdp = this.remoteSdp.createOffer(tracksObject.toString());

            // set remote sdp
            Logging.d(TAG, "remote-unsub-tracks, setRemoteDescription");
            TransportResult<Boolean> setRemoteSdpRes = setRemoteDescription(remoteSdp);
            if (setRemoteSdpRes.hasError()) {
                return setRemoteSdpRes.error;
            }

            // get answer
            Logging.d(TAG, "remote-unsub-tracks, createAnswer");
            TransportResult<SessionDescription> answerRes = createAnswer(createConstraints());
            if (answerRes.hasError()) {
                return answerRes.error;
            }

            // set local sdp
            Logging.d(TAG, "remote-unsub-tracks, setLocalDescription");
            TransportResult<Boolean> setLocalSdpRes = setLocalDescription(answerRes.value);
            if (setLocalSdpRes.hasError()) {
                return setLocalSdpRes.error;
            }

            return new RtcError(0, "remote-unsub-tracks remote successful.");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void release() {
        super.release();
        remoteSdp.release();
    }

    /**
     * Each message goes into a HandleMessageTask on the handler, which checks the closed state and
     * the pcid again when it runs.
     */
    @Override
    public void onTransportEvent(SignalType type, JSONObject data) {
        if (isClosed()) {
            return;
        }
        handler.post(HandleMessageTask.create(this, data, type));
    }

    /**
     * Returns at once; the work runs later on the handler, and failures surface through onError or
     * delayed retries, not through a return value.
     */
    public void addConsumers(List<StatsListener> consumerList) {
        Logging.d(TAG, "addConsumers()");
        if (isClosed()) {
            return;
        }
        handler.post(() -> handleAddConsumers(consumerList));
    }

    public void removeConsumers(List<StatsListener> consumerList) {
        Logging.d(TAG, "removeConsumers()");
        if (isClosed()) {
            return;
        }
        handler.post(() -> handleRemoveConsumers(consumerList));
    }

    /**
     * The two types HandleMessageTask acts on; the connected and disconnected notices during setup
     * are listened for separately in setLocalDescriptionAndWait.
     */
    @Override
    protected Set<SignalType> getSignalTypes() {
        return new HashSet<>(Arrays.asList(SignalType.ON_SUB_PC_DISCONNECTED, SignalType.ON_SUB_PC_RESTART_NOTIFY));
    }

    public void remoteRemoveConsumers(List<StatsListener> consumerList) {
        Logging.d(TAG, "remoteRemoveConsumers()");
        if (isClosed()) {
            return;
        }
        handler.post(() -> handleRemoteRemoveConsumers(consumerList));
    }

    /**
     * Creates the peer connection, asks the server for a sub-pc with fastHandshake, hands the
     * reply to SubRemoteSdp, negotiates an offer without tracks, and waits for the server to
     * confirm the connection. The hash is set and onTransportReady fires only after all of that,
     * so a failure at any step leaves the hash unset and the next add tries again.
     */
    @Override
    protected RtcError createTransport() {
        Logging.d(TAG, "createTransportInternal()");
        try {
            if (!createPeerConnection()) {
                return new RtcError(20300, "fail to create peerConnection");
            }

            Logging.d(TAG, "sub-pc, sendSubPcMessage");
            JSONObject data = new JSONObject();
            JsonUtils.put(data, "fastHandshake", true);
            TransportResult<JSONObject> subPcRes = sendSignal(SignalType.SUB_PC, data);
            if (subPcRes.hasError()) {
                return subPcRes.error;
            }

            Logging.d(TAG, "sub-pc, handlerSubPcResponse");
            // A reply without pcid is error 20400, which handleAddConsumers logs and reports as
            // 20501.
            String pcId = subPcRes.value.optString("pcid");
            if (TextUtils.isEmpty(pcId)) {
                return new RtcError(20400, "sub-pc, can't find pcid in response!");
            }
            remoteSdp.setInfo(subPcRes.value.toString());

            // create remote sdp
            Logging.d(TAG, "sub-pc, createOfferSdp");
            // The first offer carries no tracks; tracks join through later offers from
            // addConsumersInternal.
            SessionDescription remoteSdp = this.remoteSdp.createOffer("{\"tracks\":[]}");

            // set remote sdp
            Logging.d(TAG, "sub-pc, setRemoteDescription");
            TransportResult<Boolean> setRemoteSdpRes = setRemoteDescription(remoteSdp);
            if (setRemoteSdpRes.hasError()) {
                return setRemoteSdpRes.error;
            }

            // get answer
            Logging.d(TAG, "sub-pc, createAnswer");
            TransportResult<SessionDescription> answerRes = createAnswer(createConstraints());
            if (answerRes.hasError()) {
                return answerRes.error;
            }

            // set local sdp
            Logging.d(TAG, "sub-pc, setLocalDescription");
            SessionDescription answer = answerRes.value;
            // replaceAll changes every occurrence of the text active, including an a=setup:active
            // line if the answer has one.
            String sdp = answer.description.replaceAll("active", "passive");  // switch the answer from active to passive
            // Unlike the other flows, this step also waits up to 6000 ms for the server's
            // connected notice for pcId before the hash is set.
            TransportResult<Boolean> setLocalSdpRes = setLocalDescriptionAndWait(
                new SessionDescription(answer.type, sdp), pcId);
            if (setLocalSdpRes.hasError()) {
                return setLocalSdpRes.error;
            }
            setHash(pcId);

            if (errorListener != null) {
                ((PeerEventListener) errorListener).onTransportReady(getHash());
            }
            return new RtcError(0, "sub-pc, ready.");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the server to restart ICE for the current hash, stores the new ICE parameters in
     * SubRemoteSdp, and renegotiates with an offer that lists all current consumers. The answer's
     * ice-options line is rewritten before it is applied.
     */
    @Override
    protected RtcError restartIce() {
        Logging.d(TAG, "restart-ice, restartIceInternal()");
        try {
            if (peerConnection == null) {
                return new RtcError(20300,
                    "fail to get peerConnection");
            }

            JSONObject data = new JSONObject();
            JsonUtils.put(data, "pcid", getHash());
            TransportResult<JSONObject> restartRes = sendSignal(SignalType.SUB_PC_RESTART, data);
            if (restartRes.hasError()) {
                return restartRes.error;
            }

            // set ice parameters to remote sdp entity
            Logging.d(TAG, "restart-ice, parse response");
            remoteSdp.setIceParams(restartRes.value.toString());

            // create remote sdp
            Logging.d(TAG, "restart-ice, createOfferSdp");
            JSONObject tracksObject = new JSONObject();
            JsonUtils.put(tracksObject, "tracks", StatsListener.toTrackDescriptions(consumers.values()));
            SessionDescription remoteSdp = this.remoteSdp.createOffer(tracksObject.toString());

            // set remote sdp
            Logging.d(TAG, "restart-ice, setRemoteDescription");
            TransportResult<Boolean> setRemoteSdpRes = setRemoteDescription(remoteSdp);
            if (setRemoteSdpRes.hasError()) {
                return setRemoteSdpRes.error;
            }

            // get answer
            Logging.d(TAG, "restart-ice, createAnswer");
            TransportResult<SessionDescription> answerRes = createAnswer(createConstraints());
            if (answerRes.hasError()) {
                return answerRes.error;
            }

            // set local sdp
            Logging.d(TAG, "restart-ice, setLocalDescription");
            // Only the exact text a=ice-options:trickle renomination is changed, to
            // a=ice-options:trickle; an answer without it is applied unchanged.
            String sdp = answerRes.value.description.replaceAll("a=ice-options:trickle renomination",
                "a=ice-options:trickle");
            TransportResult<Boolean> setLocalSdpRes = setLocalDescription(
                new SessionDescription(answerRes.value.type, sdp));
            if (setLocalSdpRes.hasError()) {
                return setLocalSdpRes.error;
            }

            return new RtcError(0, "sub-pc, restart ice successful.");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void closeTransport() {
        Logging.d(TAG, "closeTransportInternal()");
        // With no hash, nothing is sent and the map is kept, so a later reconnect can still re-add
        // those consumers.
        if (TextUtils.isEmpty(getHash())) {
            Logging.w(TAG, "closeTransportInternal(), transport Id empty, no need to send msg!");
            return;
        }
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "pcid", getHash());
        signalClient.send(SignalType.SUB_PC_CLOSE, data);
        // Cleared after the close message, so reconnect finds nothing to re-add
        // afterwards.
        consumers.clear();
    }

    @Override
    protected void reconnect() {
        // A copy, because addConsumers only posts the work and the map may change before it runs.
        List<StatsListener> consumerList = new ArrayList<>(consumers.values());
        if (!consumerList.isEmpty()) {
            addConsumers(consumerList);
        }
    }

    @Override
    void refreshStats() {
        // Nothing is collected without a peer connection or a listener, since reports go to
        // errorListener.
        if (peerConnection == null || errorListener == null) {
            return;
        }
        for (StatsListener consumer : consumers.values()) {
            collectStats(consumer);
        }
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {

    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        // The receiver's track id is looked up among the map keys, which come from the trackid in
        // the SUB_TRACKS reply; a track with an unknown id is only logged.
        MediaStreamTrack receiverTrack = receiver.track();
        if (receiverTrack == null) {
            return;
        }
        Logging.d(TAG, "onAddTrack() :" + receiverTrack.id());

        StatsListener consumer = consumers.get(receiverTrack.id());
        if (consumer != null) {
            consumer.setTrack(receiverTrack);
            if (errorListener != null) {
                ((PeerEventListener) errorListener).onTrackAdded(consumer.getUserId(), receiverTrack);
            }
        } else {
            Logging.w(TAG, "sub-tracks, can't find audio consumer when onAddStream");
        }
    }

}
