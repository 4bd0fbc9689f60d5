/*
 * Drives one WebRTC peer connection on its own handler thread, turning the library's asynchronous
 * SDP callbacks and signal requests into blocking calls. Each blocking call returns a
 * TransportResult once a CountDownLatch is released by the matching callback. ICE connection
 * changes are mapped onto ConnectionState: a move to DISCONNECTED posts an ICE restart, and a move
 * to FAILED clears the hash and posts a full reconnect. Subclasses supply the signal types to
 * listen for and the create, restart, reconnect, close and stats-refresh steps. close marks the
 * transport closed, runs closeTransport on the handler thread and waits for it, then releases the
 * signal listener, looper and peer connection.
 */
package com.qiniu.droid.rtc.peer2;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import com.qiniu.droid.rtc.core.RtcError;
import com.qiniu.droid.rtc.util.IdGenerator;
import com.qiniu.droid.rtc.signal.EventListener;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalType;

public abstract class BaseTransport implements EventListener, PeerConnection.Observer {

    private final String id;

    private String tag;
    /**
     * A non-empty value counts as connected. handlerRestartIce requires one, handlerAutoReconnect
     * skips when one is present, and FAILED handling clears it so that a reconnect can run.
     */
    private String hash; // 用于标识已连接

    final PeerConnectionFactory peerConnectionFactory;
    final TransportListener errorListener;
    final SignalClient signalClient;
    /**
     * Backed by a thread started per instance and named tag-id. Restart, reconnect, error, close
     * and stats tasks posted here run one at a time in posting order.
     */
    final Handler handler;

    PeerConnection peerConnection;

    private volatile boolean statsEnabled;
    private StatsRunnable statsRunnable;
    private volatile int statsInterval;

    private volatile ConnectionState connectionState;
    /**
     * True only while restartIce runs inside handlerRestartIce. State changes caused by the
     * restart itself are then recorded without scheduling another restart or reconnect.
     */
    private volatile boolean restarting;

    private volatile boolean closed;

    BaseTransport(String tag, SignalClient signalClient, TransportListener listener, PeerConnectionFactory peerConnectionFactory) {
        id = String.valueOf(IdGenerator.nextId());
        this.tag = tag;
        this.signalClient = signalClient;
        this.errorListener = listener;
        this.peerConnectionFactory = peerConnectionFactory;

        this.hash = null;
        closed = false;

        statsEnabled = false;
        statsInterval = 3000;
        statsRunnable = new StatsRunnable();

        HandlerThread handlerThread = new HandlerThread(this.tag + "-" + id);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());

        connectionState = ConnectionState.NEW;
        restarting = false;

        // getSignalTypes is called here, before any subclass constructor body has run, so it must
        // not depend on subclass fields.
        signalClient.addListener(getSignalTypes(), this);
    }

    /**
     * A repeated state is ignored, so several DISCONNECTED reports in a row post only one restart.
     * While restarting, the new state is still stored, but nothing is scheduled.
     */
    private void updateConnectionState(ConnectionState state) {
        if (state == connectionState) {
            return;
        }
        connectionState = state;
        if (restarting) {
            return;
        }

        // [1] when state changes to Disconnected, restart ICE.
        // [2] when state changes to Failed, reconnect from scratch.
        if (connectionState == ConnectionState.DISCONNECTED) {
            Logging.d(tag, "updateConnectionState, schedule restart ice");
            handler.post(RestartIceTask.create(this));
        } else if (connectionState == ConnectionState.FAILED) {
            Logging.d(tag, "updateConnectionState, schedule reconnect");
            // Clearing the hash first lets handlerAutoReconnect pass its hasHash check when
            // ReconnectTask runs.
            setHash(null);
            handler.post(ReconnectTask.create(this));
        }
    }

    // Completes a pending signal request with either the response or the error.
    static void onSignalResponse(TransportResult<JSONObject> result, CountDownLatch latch, SignalType method,
            RtcError error, JSONObject response) {
        if (error.getCode() == 0) {
            result.value = response;
        } else {
            result.error = error;
        }
        latch.countDown();
    }

    /**
     * Runs later on the handler thread, so the closed check is repeated: close may have happened
     * after onError posted the task.
     */
    static void notifyError(BaseTransport transport, RtcError error) {
        if (transport.isClosed()) {
            return;
        }
        if (transport.errorListener != null) {
            transport.errorListener.onError(error);
        }
    }

    /**
     * The latch is counted down only after closeTransport returns, so close() reaches release only
     * once the subclass teardown is finished.
     */
    static void runClose(BaseTransport transport, CountDownLatch latch) {
        transport.closeTransport();
        latch.countDown();
    }

    private void setRestarting(boolean restarting) {
        this.restarting = restarting;
    }

    /**
     * Requests receiving both audio and video, plus DTLS-SRTP key agreement as an optional
     * constraint.
     */
    static MediaConstraints createConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return constraints;
    }

    /**
     * Blocks the caller with no timeout until the library reports create success or failure; only
     * the create callbacks release the latch. On failure the error carries the library's message.
     */
    TransportResult<SessionDescription> createOffer(MediaConstraints constraints) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final TransportResult<SessionDescription> result = new TransportResult<>();

        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateFailure(String msg) {
                result.error = new RtcError(20300, msg);
                latch.countDown();
            }

            @Override
            public void onCreateSuccess(SessionDescription desc) {
                result.value = desc;
                latch.countDown();
            }

            @Override
            public void onSetFailure(String msg) {

            }

            @Override
            public void onSetSuccess() {

            }
        }, constraints);
        latch.await();
        return result;
    }

    /**
     * Same blocking pattern as createOffer, but released by the set callbacks; value is true on
     * success.
     */
    TransportResult<Boolean> setLocalDescription(SessionDescription description) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final TransportResult<Boolean> result = new TransportResult<>();
        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateFailure(String msg) {

            }

            @Override
            public void onCreateSuccess(SessionDescription desc) {

            }

            @Override
            public void onSetFailure(String msg) {
                result.error = new RtcError(20300, msg);
                latch.countDown();
            }

            @Override
            public void onSetSuccess() {
                result.value = true;
                latch.countDown();
            }
        }, description);
        latch.await();
        return result;
    }

    /**
     * Order matters: signal events stop first, then the looper quits so queued tasks are dropped,
     * and only then is the peer connection disposed.
     */
    protected void release() {
        signalClient.removeListener(this);

        handler.getLooper().quit();

        if (peerConnection != null) {
            peerConnection.dispose();
        }
    }

    /**
     * An interval outside 1000 to 10000 ms only logs a warning and keeps the previous value, yet
     * stats are still switched on. For example, enableStats(500) on a new transport keeps 3000 and
     * refreshes every 3 s. The first refresh runs as soon as the handler takes the runnable.
     */
    public void enableStats(int interval) {
        Logging.d(tag, "enableStats(), interval: " + interval);

        if (interval >= 1000 && interval <= 10000) {
            statsInterval = interval;
        } else {
            Logging.w(tag, "Statistics period must be more than 1 second and less than 10 seconds.!");
        }

        statsEnabled = true;

        handler.post(statsRunnable);
    }

    /**
     * The listener is not called on the caller's thread; delivery is posted to the handler thread.
     */
    void onError(RtcError error) {
        if (isClosed()) {
            return;
        }
        handler.post(NotifyErrorTask.create(this, error));
    }

    void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Waits at most 6 seconds. If by then neither value nor error has been set, the result gets a
     * timeout error naming the signal's wire name.
     */
    TransportResult<JSONObject> sendSignal(SignalType method, JSONObject params) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final TransportResult<JSONObject> result = new TransportResult<>();

        signalClient.sendRequest(method, params, SignalResponseFactory.create(result, latch));

        latch.await(6000, TimeUnit.MILLISECONDS);
        if (result.value == null && result.error == null) {
            // timeout
            result.error = new RtcError(20102,
                    "signal: " + method.getWireName() + " timeout");
        }

        return result;
    }

    /**
     * Mirrors createOffer for the answering side, with the same unbounded wait.
     */
    TransportResult<SessionDescription> createAnswer(MediaConstraints constraints) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final TransportResult<SessionDescription> result = new TransportResult<>();

        peerConnection.createAnswer(new SdpObserver() {
            @Override
            public void onCreateFailure(String msg) {
                result.error = new RtcError(20300, msg);
                latch.countDown();
            }

            @Override
            public void onCreateSuccess(SessionDescription desc) {
                result.value = desc;
                latch.countDown();
            }

            @Override
            public void onSetFailure(String msg) {

            }

            @Override
            public void onSetSuccess() {

            }
        }, constraints);
        latch.await();
        return result;
    }

    /**
     * Mirrors setLocalDescription for the remote description.
     */
    TransportResult<Boolean> setRemoteDescription(SessionDescription description) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final TransportResult<Boolean> result = new TransportResult<>();
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateFailure(String msg) {

            }

            @Override
            public void onCreateSuccess(SessionDescription msg) {

            }

            @Override
            public void onSetFailure(String msg) {
                result.error = new RtcError(20300, msg);
                latch.countDown();
            }

            @Override
            public void onSetSuccess() {
                result.value = true;
                latch.countDown();
            }
        }, description);
        latch.await();
        return result;
    }

    protected abstract Set<SignalType> getSignalTypes();

    protected abstract RtcError createTransport();

    protected abstract RtcError restartIce();

    protected abstract void closeTransport();

    protected abstract void reconnect();

    abstract void refreshStats();

    /**
     * Unlike updateConnectionState, this ignores the restarting flag and posts the Recover
     * variants of the tasks. NEW, CONNECTING, CONNECTED and CLOSED are left alone.
     */
    public void tryAutoReconnectAfterSignalRecover() {
        Logging.d(tag, "tryAutoReconnectAfterSignalRecover()");

        // [1] when state is Disconnected, restart ICE.
        // [2] when state is Failed, reconnect from scratch.
        if (connectionState == ConnectionState.DISCONNECTED) {
            Logging.d(tag, "tryAutoReconnectAfterSignalRecover, schedule restart ice");
            handler.post(RecoverRestartIceTask.create(this));
        } else if (connectionState == ConnectionState.FAILED) {
            Logging.d(tag, "tryAutoReconnectAfterSignalRecover, schedule reconnect");
            setHash(null);
            handler.post(RecoverReconnectTask.create(this));
        } else {
            Logging.d(tag, "skip transport recover in state: " + connectionState.name());
        }
    }

    /**
     * Runs on the handler thread. It skips when closed, when there is no hash (never connected, or
     * cleared on FAILED), or while signaling is down; tryAutoReconnectAfterSignalRecover retries
     * once signaling returns.
     */
    void handlerRestartIce() {
        Logging.d(tag, "handlerRestartIce()");
        if (isClosed()) {
            return;
        }
        if (!hasHash()) {
            Logging.w(tag, "skip auto restart ice. pc has disconnected.");
            return;
        }

        boolean signalIsConnected = signalClient.isConnected();
        if (!signalIsConnected) {
            Logging.w(tag, "skip auto restart ice. waiting for signal reconnected.");
            return;
        }

        setRestarting(true);
        restartIce();
        setRestarting(false);
    }

    /**
     * The reverse check to handlerRestartIce: a hash means a connection was re-established in the
     * meantime, so reconnect is skipped.
     */
    void handlerAutoReconnect() {
        Logging.d(tag, "handlerAutoReconnect()");
        if (isClosed()) {
            return;
        }
        if (hasHash()) {
            Logging.d(tag, "sub-pc, hash already connected. skip republish");
            return;
        }

        boolean signalIsConnected = signalClient.isConnected();
        if (!signalIsConnected) {
            Logging.w(tag, "skip auto reconnect. waiting for signal reconnected.");
            return;
        }

        reconnect();
    }

    /**
     * Blocks until CloseTask has run on the handler thread, so it must not be called from that
     * thread, or the posted task could never run while this waits. If the wait is interrupted,
     * release still follows.
     */
    public void close() {
        Logging.d(tag, "close()");

        // prevent close again
        if (closed) {
            return;
        }
        // Set before anything else so that onError, notifyError, the stats runnable and the
        // handler tasks all see the transport as closed.
        closed = true;

        // Removing the stats runnable first means no refresh is queued ahead of or behind the
        // close.
        if (statsEnabled) {
            disableStats();
        }

        final CountDownLatch latch = new CountDownLatch(1);

        handler.post(CloseTask.create(this, latch));

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        release();
    }

    public void enableStatsDefault() {
        enableStats(3 * 1000);
    }

    public void disableStats() {
        Logging.d(tag, "disableStats()");

        statsEnabled = false;
        handler.removeCallbacks(statsRunnable);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel channel) {

    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] ice) {

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState connectionState) {
        // NEW and any state not listed return without updating. CONNECTED and COMPLETED both
        // become CONNECTED.
        Logging.d(tag, "onIceConnectionChange: " + connectionState.name());
        ConnectionState cstate;
        switch (connectionState) {
            case CHECKING:
                cstate = ConnectionState.CONNECTING;
                break;
            case CONNECTED:
            case COMPLETED:
                cstate = ConnectionState.CONNECTED;
                break;
            case FAILED:
                cstate = ConnectionState.FAILED;
                break;
            case DISCONNECTED:
                cstate = ConnectionState.DISCONNECTED;
                break;
            case CLOSED:
                cstate = ConnectionState.CLOSED;
                break;
            default:
                return;
        }
        updateConnectionState(cstate);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Logging.d(tag, "IceConnectionReceiving changed to " + b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Logging.d(tag, "IceGatheringState: " + iceGatheringState);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Logging.d(tag, "SignalingState: " + signalingState);
    }

    public String getId() {
        return id;
    }

    protected boolean isClosed() {
        return closed;
    }

    /**
     * Null and empty strings both count as no hash.
     */
    boolean hasHash() {
        return !TextUtils.isEmpty(hash);
    }

    String getHash() {
        return hash;
    }

    /**
     * Any previous connection is disposed, and the state is reset to NEW directly, bypassing
     * updateConnectionState so nothing is scheduled. The configuration uses no ICE servers, TCP
     * candidates off, max bundle with RTCP mux required, and ECDSA certificates. Returns false
     * when the factory yields no connection.
     */
    boolean createPeerConnection() {
        Logging.d(tag, "createPeerConnection()");

        if (peerConnection != null) {
            Logging.d(tag, "dispose the pre one");
            peerConnection.dispose();
        }
        connectionState = ConnectionState.NEW;
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
        rtcConfiguration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfiguration.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfiguration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfiguration, this);
        return peerConnection != null;
    }

    enum ConnectionState {
        NEW, CONNECTING, CONNECTED, FAILED, DISCONNECTED, CLOSED
    }

    /**
     * Filled by callbacks on other threads and read after the latch releases. hasError treats an
     * error with code 0 as no error.
     */
    static class TransportResult<T> {
        T value;
        RtcError error;

        boolean hasError() {
            return error != null
                    && error.getCode() != 0;
        }
    }

    /**
     * Re-posts itself statsInterval ms after each refresh until stats are disabled or the
     * transport closes. The interval is read on every run, so a new value applies from the next
     * schedule.
     */
    private class StatsRunnable implements Runnable {

        @Override
        public void run() {
            if (isClosed()) {
                return;
            }

            if (!statsEnabled) {
                return;
            }

            refreshStats();

            handler.postDelayed(this, statsInterval);
        }
    }
}
