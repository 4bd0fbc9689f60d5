/*
 * Coordinates an Android real-time room session: it owns the signaling object, the peer-connection
 * core, the shared EGL context, the audio route manager and the local and remote surface views,
 * and routes events between them and the app's room listener. A caller runs init first. Most
 * public methods then check that init ran and that signaling and peerCore exist, and return
 * quietly if not. Signaling events (publish or subscribe accepted, SDP answers, remote candidates,
 * ICE reports) create or feed peer connections, while peer events (local SDP, candidates, ICE
 * state, remote streams) go back out through signaling or to the listener. ICE state changes are
 * handled on a private worker thread, capture start and audio teardown run on the main thread, and
 * view teardown runs on a one-off thread.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNLocalSurfaceView;
import com.qiniu.droid.rtc.QNLocalVideoCallback;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNRemoteSurfaceView;
import com.qiniu.droid.rtc.QNRemoteVideoCallback;
import com.qiniu.droid.rtc.QNRoomEventListener;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeOption;
import com.qiniu.droid.rtc.renderer.video.RTCSurfaceView;
import com.qiniu.droid.rtc.capture.camera.PeerListener;
import com.qiniu.droid.rtc.peer.RTCSignaling;
import com.qiniu.droid.rtc.peer.RTCSignalingListener;
import com.qiniu.droid.rtc.peer.RoomManager;
import com.qiniu.droid.rtc.qos.QosManager;
import com.qiniu.droid.rtc.util.IdGenerator;
import com.qiniu.droid.rtc.renderer.audio.AudioRouteManager;
import com.qiniu.droid.rtc.renderer.audio.AudioSinkAdapter;
import com.qiniu.droid.rtc.renderer.audio.RemoteStreamListener;
import com.qiniu.droid.rtc.renderer.video.VideoSinkProxy;
import com.qiniu.droid.rtc.renderer.video.FirstFrameCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.EglBase;
import org.webrtc.EglBaseHelper;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;

/**
 * Implements four listener interfaces so the peer core, the signaling object and the audio route
 * manager can all call back into this one instance; init passes this to RoomManager, to
 * RTCPeerCore (twice) and to AudioRouteManager.setListener.
 */
public class RTCManagerCore implements PeerListener, ConnectionListener, RTCSignalingListener,
        RemoteStreamListener {
    private static final String TAG = "RTCManagerCore";

    /**
     * Settings given to init; read for the default speaker route, external audio input, and the
     * audio and video flags used each time the local stream is published.
     */
    private QNRTCSetting rtcSetting;
    private QNRoomEventListener roomListener;

    /**
     * Set by init and cleared under signalingLock by destroy; checkInitialized reports not ready
     * while it is null.
     */
    private RTCSignaling signaling;
    private RTCPeerCore peerCore;
    /**
     * Created once in the constructor and shared as the EGL context by the peer core and every
     * surface view; released on the teardown thread in releaseResources.
     */
    private EglBase eglBase;

    /**
     * Looper thread created in init; onCameraCaptureReady and ICE state changes are posted here,
     * so the listener sees those calls on this thread. destroy quits its looper.
     */
    private Handler workHandler;
    /**
     * Volatile so a write by init or destroy is seen by callbacks running on other threads that
     * read it through checkInitialized.
     */
    private volatile boolean initialized;

    private QNLocalSurfaceView localSurfaceView;
    /**
     * Sink for the local capture, handed to RTCPeerCore in init. Its target is normally
     * localSurfaceView, but switchWindow can point it at a remote view.
     */
    private VideoSinkProxy previewRenderer = new VideoSinkProxy();

    /**
     * Guards reads of signaling in isLocalUser and handleIceState against destroy setting it to
     * null on another thread.
     */
    private Object signalingLock = new Object();

    /**
     * Parallel lists: the renderer at index i feeds the remote view at index i. addRemoteView
     * appends to both together, and onRemoteStreamAdded and switchWindow find a renderer by the
     * view's indexOf.
     */
    private List<QNRemoteSurfaceView> remoteSurfaceViews = new ArrayList<>();
    private List<VideoSinkProxy> remoteRenderers = new ArrayList<>();
    /**
     * Raw audio callbacks per user id. joinRoom clears the map, so callbacks registered before a
     * join are dropped; a callback is attached only when that user's remote stream is added.
     */
    private Map<String, QNRemoteAudioCallback> remoteAudioCallbacks = new HashMap<>();

    /**
     * This is kept in step with roomState by updateRoomState. While it is true,
     * onIceState ignores ICE reports.
     */
    private boolean reconnecting;
    /**
     * Volatile so getRoomState on any thread reads the latest value written by updateRoomState,
     * leaveRoom or disconnect.
     */
    private volatile QNRoomState roomState;
    private AudioRouteManager audioManager;

    /**
     * QoS timing in epoch milliseconds: start times are put when a peer connection is created
     * (onPublish, onSubscribed), connect times by onIceState and the first-frame callback. Entries
     * are never removed in this class.
     */
    private Map<String, Long> iceStartTimes = new HashMap<>();
    private Map<String, Long> iceConnectTimes = new HashMap<>();

    /**
     * Teardown handshake: disconnect sets leaving, onRoomLeft sets localClosed, onPeerClosed sets
     * remoteClosed, and whichever of the two arrives second calls resetRoomState. onRoomJoined
     * clears leaving again.
     */
    private volatile boolean leaving = false;
    private volatile boolean remoteClosed = false;
    private volatile boolean localClosed = false;

    /**
     * Last mute choices for the local stream. When the local publish reports ICE connected,
     * onIceState reapplies both to the peer core and to signaling, so a mute set before publishing
     * still takes effect.
     */
    private boolean audioMuted;
    private boolean videoMuted;

    /**
     * The EGL base exists from construction, so views can be initialized with its context in
     * setLocalView and addRemoteView.
     */
    public RTCManagerCore() {
        eglBase = EglBaseHelper.create();
    }

    /**
     * Reads rtcSetting, so init must assign it first. Registering this instance as listener is how
     * audio route changes reach onAudioRouteChanged and then the room listener.
     */
    private void initAudioManager(Context context) {
        audioManager = AudioRouteManager.create(context);
        audioManager.setSpeakerphoneOn(rtcSetting.isDefaultAudioRouteToSpeakerphone());
        audioManager.setListener(this);
        audioManager.start();
    }

    /**
     * The one path that notifies both the listener and QoS of a state change; QoS receives the
     * enum ordinal. reconnecting is derived here, so leaveRoom and disconnect, which assign
     * roomState directly, skip these notifications and leave reconnecting as it was.
     */
    private void updateRoomState(QNRoomState roomState) {
        this.roomState = roomState;
        reconnecting = this.roomState == QNRoomState.RECONNECTING;
        if (this.roomListener != null) {
            this.roomListener.onStateChanged(this.roomState);
        }
        QosManager.getInstance().reportRoomState(roomState.ordinal());
    }

    /**
     * Runs on the worker thread for DISCONNECTED (disconnected false) and FAILED (true); only
     * FAILED is logged and reported as error 20200. Outside a leave the peer is closed first. A
     * local peer is then republished unless the room is IDLE; any other case (a remote peer, or
     * the local one while IDLE) releases the user's view and marks the user as not subscribed.
     */
    private void handleIceState(final RTCPeer peer, boolean disconnected) {
        if (!checkInitialized()) {
            return;
        }
        final String userId = peer.getUserId();
        if (disconnected) {
            final String msg = "ICE connection failed, userid = " + userId;
            Logging.e(TAG, msg);
            QosManager.getInstance().reportError(20200, msg);
        }
        if (!leaving) {
            closePeerConnection(userId);
        }
        // A local drop in an active room is recovered by asking signaling to publish again; the
        // accept comes back as onPublish, which creates a fresh local peer.
        if (isLocalUser(peer) && roomState != QNRoomState.IDLE) {
            publishLocal();
        } else {
            removeRemoteView(userId);
            // Locked because destroy may null signaling from another thread while this runs on the
            // worker thread.
            synchronized (signalingLock) {
                if (signaling != null) {
                    signaling.setUserSubscribed(userId, false);
                }
            }
            Logging.i(TAG, "this is a subscribed stream, doesn't have to deal with it here.");
        }
    }

    /**
     * On the first decoded frame this reports first-play to QoS. It is skipped when no ICE start
     * time exists for the stream. The connect time is written only if absent, so a time already
     * recorded by onIceState wins.
     */
    private void setupRemoteRender(final VideoSinkProxy remoteRenderer, QNRemoteSurfaceView
            remoteSurfaceView, final RTCStreamInfo info) {
        if (!checkInitialized()) {
            return;
        }
        Logging.i(TAG, "setRenderTarget: streamid = " + info.streamId);
        // The caller has already added this proxy as a sink of the video track, so frames reach
        // the view from this point.
        remoteRenderer.setTarget(remoteSurfaceView);
        remoteRenderer.setFirstFrameCallback(new FirstFrameCallback() {
            @Override
            public void onFirstFrame() {
                Logging.i(TAG, "first frame rendering, remote userid = " + info.userId);
                if (!iceStartTimes.containsKey(info.streamId)) {
                    return;
                }
                if (!iceConnectTimes.containsKey(info.streamId)) {
                    iceConnectTimes.put(info.streamId, System.currentTimeMillis());
                }
                QosManager.getInstance().reportFirstPlay(info.userId, info.streamId,
                        info.connId, PeerConnection.IceConnectionState.CONNECTED.ordinal(),
                        iceStartTimes.get(info.streamId), iceConnectTimes.get(info.streamId));
            }
        });
    }

    /**
     * TextUtils.equals treats two nulls as equal; when signaling is null the peer is never
     * reported as local.
     */
    private boolean isLocalUser(RTCPeer peer) {
        synchronized (signalingLock) {
            return signaling != null && TextUtils.equals(peer.getUserId(), signaling.getUserId());
        }
    }

    // Capture is started on the main thread.
    private void startCapture(QNLocalSurfaceView view) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                peerCore.startCapture();
            }
        });
    }

    /**
     * Handles ICE CONNECTED for any peer; only logs, since publish and subscribe success is
     * reported through onIceState from signaling.
     */
    private void onIceConnected(RTCPeer peer) {
        if (!checkInitialized()) {
            return;
        }
        Logging.d(TAG, "ICE connected, user = " + peer.getUserId());
    }

    /**
     * Handles ICE CLOSED; only remote peers are reported to the listener as removed.
     */
    private void onRemoteStreamClosed(RTCPeer peer) {
        if (!checkInitialized()) {
            return;
        }
        if (roomListener != null && !isLocalUser(peer)) {
            roomListener.onRemoteStreamRemoved(peer.getUserId());
        }
    }

    /**
     * Finds the remote view that onRemoteStreamAdded tagged with this user id; only the first
     * match is handled. If that view currently holds the local preview, switchWindow first swaps
     * the preview back to the local view. Clearing the tag unlinks the view from the user.
     */
    private void removeRemoteView(String userId) {
        VideoSink sink = previewRenderer.getTarget();
        for (QNRemoteSurfaceView surfaceView : remoteSurfaceViews) {
            if (surfaceView.getTag() != null && surfaceView.getTag().toString().equals(userId)) {
                if (sink == surfaceView) {
                    switchWindow(surfaceView);
                }
                surfaceView.setTag(null);
                break;
            }
        }
    }

    /**
     * Looks the peer up by user id but closes it by its peer id; does nothing when the user has no
     * peer.
     */
    private void closePeerConnection(String userId) {
        if (!checkInitialized()) {
            return;
        }
        final RTCPeer connection;
        connection = peerCore.getPeer(userId);
        if (connection != null) {
            Logging.d(TAG, "close peerconnection: userid = " + userId);
            peerCore.closePeerConnection(connection.getPeerId());
        }
    }

    /**
     * Gate used by most public methods and callbacks. It logs an error each time it fails, so a
     * call before init or after destroy leaves a log line and returns the caller's default value.
     */
    private boolean checkInitialized() {
        boolean ready = true;
        if (!initialized || this.signaling == null || this.peerCore == null) {
            ready = false;
        }

        if (!ready) {
            Logging.e(TAG, "Error: Something is null! please initialize first!");
        }
        return ready;
    }

    private EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * All sinks are detached first so frames stop reaching the views, then the peer core is
     * stopped on the calling thread. Views and the EGL base are released on a new one-off thread
     * whose looper quits after its single task, so destroy returns without waiting for that
     * release.
     */
    private void releaseResources() {
        previewRenderer.setTarget(null);
        for (VideoSinkProxy proxy : remoteRenderers) {
            proxy.setTarget(null);
        }
        remoteRenderers.clear();

        if (peerCore != null) {
            Logging.i(TAG, "stop RTCPeerCore +");
            peerCore.stop();
            peerCore = null;
            Logging.i(TAG, "stop RTCPeerCore -");
        }
        HandlerThread handlerThread = new HandlerThread("RTCManagerCore");
        handlerThread.start();
        final Handler disconnectHandler = new Handler(handlerThread.getLooper());
        disconnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (localSurfaceView != null) {
                    localSurfaceView.release();
                }

                Logging.i(TAG, "stop remote render +");
                for (QNRemoteSurfaceView remoteSurfaceView : remoteSurfaceViews) {
                    remoteSurfaceView.release();
                }
                remoteSurfaceViews.clear();
                Logging.i(TAG, "stop remote render -");

                // Released after every view, since each view was initialized with this context.
                eglBase.release();

                disconnectHandler.getLooper().quit();
            }
        });
    }

    /**
     * Stopped on the main thread. The field is nulled inside the posted task, so
     * setSpeakerphoneEnabled and setAudioRouteBypass still reach the manager until that task runs.
     */
    private void releaseAudioManager() {
        if (audioManager != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    audioManager.stop();
                    audioManager = null;
                }
            });
        }
    }

    /**
     * Reached from onAuthorized. onJoinedRoom is sent only when the local user has no peer yet, so
     * an authorization that repeats while the local peer is still open sets CONNECTED without that
     * call.
     */
    private void onRoomJoined() {
        updateRoomState(QNRoomState.CONNECTED);
        leaving = false;
        if (roomListener != null && !peerCore.hasPeer(signaling.getUserId())) {
            roomListener.onJoinedRoom();
        }
    }

    /**
     * Clears both close flags so the next leave starts a new handshake; leaving stays true until
     * the next onRoomJoined.
     */
    private void resetRoomState() {
        localClosed = false;
        remoteClosed = false;
        updateRoomState(QNRoomState.IDLE);
    }

    /**
     * Reposted so the listener call runs on the worker thread created in init.
     */
    @Override
    public void onCameraCaptureReady() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (roomListener != null) {
                    roomListener.onCameraCaptureReady();
                }
            }
        });
    }

    public void setZoom(float zoom) {
        if (!checkInitialized()) {
            return;
        }
        Logging.d(TAG, "setZoom: " + zoom);
        peerCore.setZoom(zoom);
    }

    /**
     * Also records the manual focus feature for QoS; destroy saves the recorded features.
     */
    public void setManualFocus(float x, float y, int frameWidth, int frameHeight) {
        if (!checkInitialized()) {
            return;
        }
        peerCore.manualFocus(x, y, frameWidth, frameHeight);
        QosManager.getInstance().markFeature("manual_focus");
    }

    public void setExposureCompensation(int compensation) {
        if (!checkInitialized()) {
            return;
        }
        Logging.d(TAG, "setExposureCompensation: " + compensation);
        peerCore.setExposureCompensation(compensation);
    }

    /**
     * Forwards the error to the listener when one is set and always reports it to QoS with the
     * same code.
     */
    @Override
    public void onError(int errorCode, String errorMsg) {
        if (roomListener != null) {
            roomListener.onError(errorCode, errorMsg);
        }
        QosManager.getInstance().reportError(errorCode, errorMsg);
    }

    /**
     * Order matters: the state is reset to IDLE first (notifying any listener already set),
     * rtcSetting is stored before initAudioManager reads it, the peer core gets the EGL context
     * before setLocalView attaches the preview, and initialized is set last so checkInitialized
     * fails until everything exists.
     */
    public synchronized void init(Context context, QNRTCSetting setting,
                                  QNLocalSurfaceView localSurfaceView) {
        updateRoomState(QNRoomState.IDLE);
        this.rtcSetting = setting;

        this.signaling = new RoomManager(context, this);
        peerCore = new RTCPeerCore(context, setting, previewRenderer, this, this);
        peerCore.setEglContext(getEglContext());
        setLocalView(localSurfaceView);
        // WebRtcAudioRecord is configured through a static method, so this switch applies
        // process-wide, not only to this instance.
        WebRtcAudioRecord.setExternalAudioInputEnabled(setting.isExternalAudioInputEnabled());
        initAudioManager(context);

        HandlerThread handlerThread = new HandlerThread("RTCManagerCore");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());

        initialized = true;
    }

    public void setAudioSourceCallback(QNAudioSourceCallback callback) {
        WebRtcAudioRecord.setAudioSourceCallback(callback);
    }

    /**
     * Beauty always goes to whichever view currently shows the local preview: the local view
     * normally, or the remote view it was swapped into by switchWindow. The cast holds because the
     * preview target is only ever localSurfaceView or a remote view given to switchWindow.
     */
    public void setBeauty(QNBeautySetting beautySetting) {
        if (!checkInitialized()) {
            return;
        }
        final VideoSink previewWindow = previewRenderer.getTarget();
        if (null == previewWindow) {
            Logging.w(TAG, "skip setBeauty, because no preview window");
            return;
        }

        if (previewWindow == this.localSurfaceView) {
            this.localSurfaceView.setBeauty(beautySetting);
        } else {
            ((QNRemoteSurfaceView)previewWindow).setBeauty(beautySetting);
        }
    }

    public void switchCamera(QNCameraSwitchResultCallback result) {
        if (!checkInitialized()) {
            return;
        }

        peerCore.switchCamera(result);
    }

    /**
     * Null and the same view are ignored. A different earlier view is released before the new one
     * is initialized with the shared EGL context, set to aspect-fill, given cleared beauty and
     * made the preview target.
     */
    public void setLocalView(QNLocalSurfaceView view) {
        if (view == null) {
            Logging.w(TAG, "skip setLocalWindow, dummy param");
            return;
        }

        if (view == this.localSurfaceView) {
            Logging.w(TAG, "skip setLocalWindow, duplicated");
            return;
        }

        if (null != this.localSurfaceView) {
            this.localSurfaceView.release();
        }

        this.localSurfaceView = view;
        this.localSurfaceView.init(getEglContext(), null);
        this.localSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        this.localSurfaceView.setBeauty(null);

        previewRenderer.setTarget(this.localSurfaceView);
    }

    /**
     * Each view the listener may return from onRemoteStreamAdded must be added here first, since
     * the renderer is found by the view's index in remoteSurfaceViews. There is no removal method;
     * views stay until destroy.
     */
    public void addRemoteView(QNRemoteSurfaceView view) {
        view.init(getEglContext(), null);
        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        remoteSurfaceViews.add(view);
        remoteRenderers.add(new VideoSinkProxy());
    }

    public void setRoomEventListener(QNRoomEventListener listener) {
        roomListener = listener;
    }

    /**
     * The listener gets the report only when statistics are enabled on that connection; QoS always
     * gets it along with the local user id.
     */
    @Override
    public void onStatisticsReport(QNStatisticsReport report, RTCPeer connection) {
        if (!checkInitialized() || report == null) {
            return;
        }
        if (roomListener != null && connection.isStatisticsEnabled()) {
            roomListener.onStatisticsUpdated(report);
        }
        QosManager.getInstance().reportStats(report, connection, signaling.getUserId());
    }

    @Override
    public void onAudioRouteChanged(QNAudioDevice device) {
        if (roomListener != null) {
            roomListener.onAudioRouteChanged(device);
        }
    }

    public void startMergeJob(QNMergeJob mergeJob) {
        if (!checkInitialized()) {
            return;
        }
        signaling.createMergeJob(mergeJob);
    }

    public void setMergeOption(QNMergeOption mergeOption) {
        if (!checkInitialized()) {
            return;
        }
        signaling.setMergeOption(mergeOption);
    }

    /**
     * Refuses only when already CONNECTED, so a call during CONNECTING or RECONNECTING sends
     * another join. Remote audio callbacks are cleared after the join is sent, so they must be
     * registered after this call.
     */
    public synchronized void joinRoom(String token) {
        if (!checkInitialized()) {
            return;
        }
        if (getRoomState() == QNRoomState.CONNECTED) {
            Logging.i(TAG, "Already in room!");
            return;
        }
        updateRoomState(QNRoomState.CONNECTING);
        signaling.joinRoom(token);
        remoteAudioCallbacks.clear();
    }

    /**
     * A zero or negative width or height both hides and mutes the user in the merged output. For
     * example width 0 and height 360 give isHidden and isMuted both true; 640 by 360 gives both
     * false.
     */
    public void setUserLayout(String userId, int x, int y, int zOrder, int width, int height) {
        if (!checkInitialized()) {
            return;
        }
        boolean isHidden = (width <= 0 || height <= 0);
        setUserLayoutWithFlags(userId, x, y, zOrder, width, height, isHidden, isHidden);
    }

    /**
     * A fresh option is built each call, so every field is sent every time, not only the changed
     * ones.
     */
    public void setUserLayoutWithFlags(String userId, int x, int y, int zOrder, int width,
                                       int height, boolean isHidden, boolean isMuted) {
        if (!checkInitialized()) {
            return;
        }
        QNMergeOption mergeOption = new QNMergeOption();
        mergeOption.setUserId(userId);
        mergeOption.setX(x);
        mergeOption.setY(y);
        mergeOption.setZ(zOrder);
        mergeOption.setWidth(width);
        mergeOption.setHeight(height);
        mergeOption.setHidden(isHidden);
        mergeOption.setMuted(isMuted);
        signaling.setMergeOption(mergeOption);
    }

    /**
     * A later call for the same user replaces the earlier callback. It applies only to streams
     * added afterwards, since onRemoteStreamAdded reads the map when the stream arrives.
     */
    public void setRemoteAudioCallback(String userId, QNRemoteAudioCallback remoteAudioCallback) {
        if (remoteAudioCallback == null) {
            Logging.w(TAG, "Error: callback is null!");
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            Logging.e(TAG, "Error: userId is null!");
            return;
        }
        remoteAudioCallbacks.put(userId, remoteAudioCallback);
    }

    /**
     * Appends the peer's user and peer ids when known and reports the message to QoS as error
     * 20300; the listener is not told.
     */
    @Override
    public void onPeerConnectionError(String message, RTCPeer connection) {
        if (connection != null) {
            message += ", userId = " + connection.getUserId() + ", id = " + connection.getPeerId();
        }
        Logging.e(TAG, "onPeerConnectionError(). " + message);
        QosManager.getInstance().reportError(20300, message);
    }

    /**
     * Signaling accepted a subscription. The peer is keyed by the stream info's user id, skipped
     * if one exists, and named with IdGenerator.generate(userId, streamId), the same pairing
     * onRemoteCandidate and onSdpAnswer use to route to it. The third argument is false here and
     * true in onPublish.
     */
    @Override
    public void onSubscribed(String userId, String streamId) {
        if (this.signaling == null) {
            return;
        }

        RTCStreamInfo info = this.signaling.getStream(userId);
        String connectionId = info.userId;
        boolean hasAudio = info.enableAudio;
        boolean hasVideo = info.enableVideo;
        if (peerCore.hasPeer(connectionId)) {
            Logging.i(TAG, "stream has already existed.");
            return;
        }
        iceStartTimes.put(userId, System.currentTimeMillis());
        peerCore.createPeerConnection(connectionId, IdGenerator.generate(userId, streamId), false, hasAudio, hasVideo);
    }

    /**
     * Signaling's report of one stream's ICE result; ignored while reconnecting. The connect time
     * is overwritten with the current time on every report. On success the local stream reapplies
     * saved mute states and reports publish setup, and the listener hears onLocalPublished or
     * onSubscribed. On failure the peer is closed and the stream is requested again, publish for
     * local and subscribe for remote, with the DISCONNECTED code reported to QoS.
     */
    @Override
    public void onIceState(String userId, String streamId,
                                        String publishStreamId, boolean iceConnected) {
        Logging.i(TAG, "remote ice state: userId = " + userId + ", streamId = " + streamId +
                ", connId = " + publishStreamId + ", isConnected = " + iceConnected);
        if (!checkInitialized() || reconnecting) {
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            Logging.e(TAG, "userId is null!");
            return;
        }
        if (TextUtils.isEmpty(streamId)) {
            Logging.e(TAG, "streamId is null!");
            return;
        }

        boolean isLocalStream = userId.equals(signaling.getUserId());
        iceConnectTimes.put(streamId, System.currentTimeMillis());
        long iceStartTime = 0;
        // get returns null for an unknown stream; unboxing that null into a long throws
        // NullPointerException, which is caught here and leaves the start time at 0.
        try {
            iceStartTime = iceStartTimes.get(streamId);
        } catch (Exception ex) {
            Logging.e(TAG, "Can't find iceStartMs for streamId : " + streamId);
        }

        if (iceConnected) {
            if (isLocalStream) {
                peerCore.muteAudio(audioMuted);
                peerCore.muteVideo(videoMuted);
                signaling.muteStream(userId, audioMuted, videoMuted);

                QosManager.getInstance().reportPublishSetup(streamId,
                        PeerConnection.IceConnectionState.CONNECTED.ordinal(),
                        iceStartTime, iceConnectTimes.get(streamId), rtcSetting);
            }
            if (roomListener != null) {
                if (isLocalStream) {
                    roomListener.onLocalPublished();
                } else {
                    roomListener.onSubscribed(userId);
                }
            }
        } else {
            // The peer is closed before the new request is sent; subscribeStream refuses a user
            // that still has a peer.
            closePeerConnection(userId);
            int iceCode = PeerConnection.IceConnectionState.DISCONNECTED.ordinal();
            if (isLocalStream) {
                publishLocal();
                QosManager.getInstance().reportPublishSetup(streamId, iceCode, iceStartTime,
                        iceConnectTimes.get(streamId), rtcSetting);
            } else {
                subscribeStream(userId);
                QosManager.getInstance().reportFirstPlay(userId, streamId, publishStreamId,
                        iceCode, iceStartTime, iceConnectTimes.get(streamId));
            }
        }
    }

    /**
     * Routes the candidate to the peer whose id IdGenerator builds from this user and stream id
     * pair.
     */
    @Override
    public void onRemoteCandidate(String userId, String streamId, IceCandidate candidate) {
        if (peerCore == null) {
            Logging.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
            return;
        }
        peerCore.addRemoteIceCandidate(candidate, IdGenerator.generate(userId, streamId));
    }

    /**
     * Uses the same user and stream id pairing as onRemoteCandidate to find the peer that sent the
     * offer.
     */
    @Override
    public void onSdpAnswer(String userId, String streamId, SessionDescription sdp) {
        peerCore.setRemoteDescription(sdp, IdGenerator.generate(userId, streamId));
    }

    /**
     * Only announces the remote publish to the listener; no peer is created until subscribeStream
     * leads to onSubscribed.
     */
    @Override
    public void onStreamAdded(String userId, String streamId, boolean hasAudio, boolean hasVideo) {
        if (null != roomListener) {
            roomListener.onRemotePublished(userId, hasAudio, hasVideo);
        }
    }

    /**
     * The period is reported to QoS even when the user has no peer.
     */
    public void setStatisticsEnabled(String userId, boolean enable, int periodMs) {
        if (!checkInitialized()) {
            return;
        }
        RTCPeer remotePeerConnection = peerCore.getPeer(userId);
        if (remotePeerConnection != null) {
            remotePeerConnection.setStatisticsEnabled(enable, periodMs);
        }
        QosManager.getInstance().reportStatsPeriod(periodMs);
    }

    @Override
    public void onMuteChanged(String userId, boolean audioMuted, boolean videoMuted) {
        if (roomListener != null) {
            roomListener.onRemoteMute(userId, audioMuted, videoMuted);
        }
    }

    /**
     * Local candidates go out through signaling, addressed by the peer's user id.
     */
    @Override
    public void onIceCandidateGenerated(IceCandidate candidate, RTCPeer peer) {
        if (!checkInitialized()) {
            return;
        }
        signaling.addCandidate(peer.getUserId(), candidate);
    }

    /**
     * Handles a media stream arriving on a subscribed peer; local peers are ignored. The stream
     * info is the first one whose user id matches. An audio-only stream is announced and returns
     * before any audio callback is attached. For video, the audio callback is attached first, then
     * the listener supplies the view, whose parallel renderer is fed the first video track, bound
     * to the view, and the view is tagged with the user id for removeRemoteView.
     */
    @Override
    public void onRemoteStreamAdded(MediaStream stream, RTCPeer peer) {
        Logging.i(TAG, "onRemoteStreamAdded from RTCPeerConnection: " + peer.getPeerId());
        if (!checkInitialized() || isLocalUser(peer)) {
            return;
        }

        RTCStreamInfo info = null;
        List<RTCStreamInfo> infoList = this.signaling.getStreams();
        for (RTCStreamInfo streamInfo : infoList) {
            if (streamInfo.userId.equals(peer.getUserId())) {
                info = streamInfo;
                break;
            }
        }
        if (null == info) {
            Logging.d(TAG, "no RTCStreamInfo !!!");
            return;
        }

        String userId = peer.getUserId();
        if (stream.videoTracks.size() == 0) {
            Logging.d(TAG, "no video track: user = " + userId);
            if (null != roomListener) {
                // The returned view is ignored because there is no video to render.
                roomListener.onRemoteStreamAdded(peer.getUserId(), info.enableAudio, info.enableVideo,
                        info.muteAudio, info.muteVideo);
            }
            return;
        }

        // Only the first audio track gets the callback; this happens before the listener check, so
        // raw audio is delivered even without a room listener.
        if (stream.audioTracks.size() > 0 && remoteAudioCallbacks.containsKey(userId)) {
            QNRemoteAudioCallback remoteAudioCallback = remoteAudioCallbacks.get(userId);
            if (remoteAudioCallback != null) {
                stream.audioTracks.get(0).addSink(new AudioSinkAdapter(userId, remoteAudioCallback));
            }
        }

        if (null == this.roomListener) {
            return;
        }
        QNRemoteSurfaceView remoteSurfaceView = this.roomListener.onRemoteStreamAdded(
                peer.getUserId(), info.enableAudio, info.enableVideo, info.muteAudio, info.muteVideo);

        if (null != remoteSurfaceView) {
            // The view must have been passed to addRemoteView, since its renderer is found by the
            // view's position in that list.
            final VideoSinkProxy remoteRenderer = remoteRenderers.get(remoteSurfaceViews.indexOf(remoteSurfaceView));
            stream.videoTracks.get(0).addSink(remoteRenderer);
            setupRemoteRender(remoteRenderer, remoteSurfaceView, info);
            remoteSurfaceView.setTag(peer.getUserId());

            return;
        }

        Logging.d(TAG, "surface view is null !!!");
    }

    /**
     * Reposted so all ICE state handling runs in order on the worker thread. Each handler calls
     * checkInitialized again, since destroy may run before the task does. Other states, such as
     * COMPLETED, are ignored.
     */
    @Override
    public void onIceConnectionStateChanged(final PeerConnection.IceConnectionState state, final RTCPeer peer) {
        if (!checkInitialized()) {
            return;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                Logging.d(TAG, "IceConnectionState: " + state + ", id = " + peer.getPeerId()
                        + ", user = " + peer.getUserId());
                switch (state) {
                    case CONNECTED:
                        onIceConnected(peer);
                        break;
                    case DISCONNECTED:
                        handleIceState(peer, false);
                        break;
                    case CLOSED:
                        onRemoteStreamClosed(peer);
                        break;
                    case FAILED:
                        handleIceState(peer, true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The local offer goes out through signaling, addressed by the peer's user id.
     */
    @Override
    public void onLocalSessionDescription(SessionDescription sdp, RTCPeer peer) {
        if (!checkInitialized()) {
            return;
        }
        signaling.sendOffer(peer.getUserId(), sdp);
    }

    public void turnLight(boolean on) {
        if (!checkInitialized()) {
            return;
        }
        peerCore.turnLight(on);
    }

    public void inputAudioFrame(byte[] data) {
        WebRtcAudioRecord.inputAudioFrame(data);
    }

    public void inputVideoFrame(byte[] data, int width, int height, int rotation, long timestampNs) {
        peerCore.inputVideoFrame(data, width, height, rotation, timestampNs);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates, RTCPeer peer) {
    }

    @Override
    public void onCameraCaptureStopped() {
    }

    // Swaps the local preview with the given remote view, or restores them if already swapped.
    public void switchWindow(QNRemoteSurfaceView view) {
        // Ends as the view the remote renderer draws into: the local view after swapping in, or
        // this remote view when restoring. Example: with preview on local L and remote R fed by
        // renderer r, a first call points preview at R and r at L; a second call points preview
        // back at L and r at R.
        RTCSurfaceView target = view;
        if (!checkInitialized()) {
            return;
        }
        int index = remoteSurfaceViews.indexOf(view);
        if (index == -1) {
            Logging.w(TAG, "cannot find this remote view: " + view + " in added remote window list.");
            return;
        }
        VideoSinkProxy remoteRenderer = remoteRenderers.get(index);
        if (remoteRenderer == null) {
            Logging.e(TAG, "cannot find corresponding renderer of this remote view: " + view);
            return;
        }
        VideoSink previewWindow = previewRenderer.getTarget();
        if (previewWindow == null) {
            Logging.w(TAG, "skip switchWindow, because no preview window");
            return;
        }
        if (previewWindow == localSurfaceView) {
            // Both sinks are detached before rewiring so neither view receives frames while the
            // callbacks and beauty move.
            previewRenderer.setTarget(null);
            remoteRenderer.setTarget(null);
            QNLocalVideoCallback localVideoCallback = localSurfaceView.getLocalVideoCallback();
            QNBeautySetting beautySetting = localSurfaceView.getBeautySetting();
            QNRemoteVideoCallback remoteVideoCallback = view.getRemoteVideoCallback();
            // The callbacks move with the picture: the local capture's video callback and beauty
            // follow it to the remote view, and the remote callback moves to the local view.
            localSurfaceView.setLocalVideoCallback(null, false);
            localSurfaceView.setRemoteVideoCallback(remoteVideoCallback);
            localSurfaceView.setBeautyEnabled(false);
            view.setLocalVideoCallback(localVideoCallback);
            view.setRemoteVideoCallback(null, false);
            view.setBeautyEnabled(true);
            view.setBeauty(beautySetting);
            previewRenderer.setTarget(view);
            target = localSurfaceView;
        } else {
            // Restoring is allowed only through the view that currently holds the preview; any
            // other view leaves everything unchanged.
            if (previewWindow != view) {
                Logging.e(TAG, "the remote view trying to restore is not the one switched before.");
                return;
            }
            previewRenderer.setTarget(null);
            remoteRenderer.setTarget(null);
            // Beauty changed while swapped is carried back to the local view before both views are
            // restored.
            QNBeautySetting beautySetting = ((QNRemoteSurfaceView) previewWindow).getBeautySetting();
            localSurfaceView.setBeauty(beautySetting);
            localSurfaceView.restore();
            view.restore();
            previewRenderer.setTarget(localSurfaceView);
        }
        remoteRenderer.setTarget(target);
    }

    public void stopMergeJob(String jobId) {
        if (!checkInitialized()) {
            return;
        }
        signaling.stopMerge(jobId);
    }

    @Override
    public void onRemoteStreamRemoved(MediaStream stream, RTCPeer peer) {
        Logging.i(TAG, "onRemoteStreamRemoved from RTCPeerConnection: " + peer.getPeerId());
    }

    public void setLocalMirror(boolean mirror) {
        if (!checkInitialized()) {
            return;
        }
        if (localSurfaceView != null) {
            localSurfaceView.setMirror(mirror);
        }
    }

    public QNRoomState getRoomState() {
        return roomState;
    }

    /**
     * Refuses a user that already has a peer; otherwise asks signaling, whose acceptance arrives
     * as onSubscribed and creates the peer.
     */
    public synchronized void subscribeStream(String userId) {
        if (!checkInitialized()) {
            return;
        }
        if (peerCore.hasPeer(userId)) {
            Logging.e(TAG, "subscribe twice to the same userId : " + userId + ", just ignore it!");
            return;
        }
        signaling.subscribe(userId);
    }

    public void setSpeakerMute(boolean mute) {
        WebRtcAudioTrack.setSpeakerMute(mute);
    }

    /**
     * Returns null before init or after destroy rather than an empty list.
     */
    public ArrayList<String> getRemoteUserIds() {
        return signaling != null ? signaling.getPlayerIds() : null;
    }

    public synchronized void unsubscribeStream(String userId) {
        if (!checkInitialized()) {
            return;
        }
        signaling.unsubscribe(userId);
    }

    /**
     * Signaling always receives both flags, so the stored video mute is resent with each audio
     * change.
     */
    public void setAudioMuted(boolean muted) {
        if (!checkInitialized()) {
            return;
        }

        peerCore.muteAudio(muted);
        audioMuted = muted;
        signaling.muteStream(signaling.getUserId(), audioMuted, videoMuted);
        QosManager.getInstance().reportAudioMute(muted);
    }

    public void kickUser(String userId) {
        if (!checkInitialized()) {
            return;
        }
        signaling.kickPlayer(userId);
        QosManager.getInstance().markFeature("kickout_user");
    }

    /**
     * Same pattern as setAudioMuted: the stored audio mute is resent alongside the new video
     * value.
     */
    public void setVideoMuted(boolean muted) {
        if (!checkInitialized()) {
            return;
        }
        videoMuted = muted;
        peerCore.muteVideo(muted);
        signaling.muteStream(signaling.getUserId(), audioMuted, videoMuted);
        QosManager.getInstance().reportVideoMute(muted);
    }

    /**
     * Delegates to signaling; false when signaling is null.
     */
    public boolean isPublished() {
        return this.signaling != null && this.signaling.isSinglePlayer();
    }

    /**
     * One entry per stream info known to signaling, in the order signaling returns them.
     */
    public ArrayList<String> getRemoteUsers() {
        if (!checkInitialized()) {
            return null;
        }
        ArrayList<String> users = new ArrayList<>();
        List<RTCStreamInfo> streams = signaling.getStreams();
        for (RTCStreamInfo connectionInfo : streams) {
            users.add(connectionInfo.userId);
        }
        return users;
    }

    /**
     * Signaling accepted the local publish. Unless the local user already has a peer, one is
     * created with the configured audio and video flags; its id comes from the stream id with an
     * empty second part, and the ICE start time is stored under that stream id.
     */
    @Override
    public void onPublish(String streamId) {
        if (peerCore.hasPeer(signaling.getUserId())) {
            Logging.i(TAG, "stream has already existed.");
            return;
        }
        iceStartTimes.put(streamId, System.currentTimeMillis());
        peerCore.createPeerConnection(signaling.getUserId(), IdGenerator.generate(streamId, ""),
                true, rtcSetting.isAudioEnabled(), rtcSetting.isVideoEnabled());
    }

    public void setPreviewVisible(boolean visible) {
        if (!checkInitialized()) {
            return;
        }
        this.previewRenderer.setVisible(visible);
    }

    /**
     * Also called to recover a dropped local connection from handleIceState and onIceState.
     */
    public synchronized void publishLocal() {
        if (!checkInitialized()) {
            return;
        }
        this.signaling.publish(rtcSetting.isAudioEnabled(), rtcSetting.isVideoEnabled());
    }

    @Override
    public void onPlayerJoined(String userId) {
        if (this.roomListener != null) {
            this.roomListener.onRemoteUserJoined(userId);
        }
    }

    public void setSpeakerphoneEnabled(boolean enabled) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(enabled);
        }
    }

    /**
     * Sets roomState directly and asks signaling to unpublish; the listener is not notified of the
     * state change.
     */
    public synchronized void leaveRoom() {
        if (!checkInitialized()) {
            return;
        }

        roomState = QNRoomState.IDLE;
        signaling.unpublish();
    }

    /**
     * The view is released before the peer is closed, then the listener is told the user left.
     */
    @Override
    public void onPlayerLeft(String userId) {
        removeRemoteView(userId);
        closePeerConnection(userId);
        if (roomListener != null) {
            roomListener.onRemoteUserLeaved(userId);
        }
    }

    public void setAudioRouteBypass(boolean bypass) {
        if (null != audioManager) {
            audioManager.setRouteBypass(bypass);
        }
    }

    /**
     * leaving is set first, so ICE drops during teardown do not close the peers again and the
     * close callbacks count. The state returns to IDLE through resetRoomState only after both
     * onRoomLeft and onPeerClosed arrive.
     */
    public synchronized void disconnect() {
        if (!checkInitialized()) {
            return;
        }
        leaving = true;
        roomState = QNRoomState.IDLE;
        signaling.leaveRoom();
        peerCore.disconnect();
    }

    /**
     * Same order as onPlayerLeft, but the listener hears onRemoteUnpublished.
     */
    @Override
    public void onStreamRemoved(String userId) {
        removeRemoteView(userId);
        closePeerConnection(userId);
        if (roomListener != null) {
            roomListener.onRemoteUnpublished(userId);
        }
    }

    /**
     * initialized is cleared first so checkInitialized rejects callbacks from then on. signaling
     * is told to leave and nulled under the lock, so ICE handling on the worker thread sees either
     * the old object or null. Quitting the worker looper last discards tasks still queued there.
     */
    public synchronized void destroy() {
        if (!initialized) {
            return;
        }
        Logging.i(TAG, "destroy +");
        initialized = false;

        synchronized (signalingLock) {
            if (signaling != null) {
                signaling.leave(true);
                signaling = null;
            }
        }
        if (roomListener != null) {
            roomListener = null;
        }

        releaseResources();
        releaseAudioManager();
        QosManager.getInstance().saveFeatures();

        workHandler.getLooper().quit();
        Logging.i(TAG, "destroy -");
    }

    @Override
    public void onPlayerKicked(String userId) {
        if (roomListener != null) {
            roomListener.onUserKickedOut(userId);
        }
    }

    @Override
    public void onMergeJobCreated(String jobId) {
        if (roomListener != null) {
            roomListener.onCreateMergeJobSuccess(jobId);
        }
    }

    /**
     * The getters below return a neutral default (false, 0 or null) when not initialized instead
     * of touching the peer core.
     */
    public boolean isAudioEnabled() {
        if (!checkInitialized()) {
            return false;
        }
        return peerCore.isAudioEnabled();
    }

    public boolean isVideoEnabled() {
        if (!checkInitialized()) {
            return false;
        }
        return peerCore.isVideoEnabled();
    }

    public int getVideoWidth() {
        if (!checkInitialized()) {
            return 0;
        }
        return peerCore.getVideoWidth();
    }

    public int getVideoHeight() {
        if (!checkInitialized()) {
            return 0;
        }
        return peerCore.getVideoHeight();
    }

    public List<Float> getZoomRatios() {
        if (!checkInitialized()) {
            return null;
        }
        return peerCore.getZoomRatios();
    }

    /**
     * The local view is ready to draw, so capture starts now, posted to the main thread.
     */
    @Override
    public void onLocalRenderReady() {
        startCapture(localSurfaceView);
    }

    /**
     * Signaling side of the leave handshake; ignored unless disconnect started a leave.
     */
    @Override
    public void onRoomLeft() {
        if (leaving) {
            localClosed = true;
            if (remoteClosed) {
                resetRoomState();
            }
        }
    }

    @Override
    public void onAuthorized() {
        onRoomJoined();
    }

    /**
     * RECONNECTING also makes onIceState ignore reports until another state is set.
     */
    @Override
    public void onRejoin() {
        updateRoomState(QNRoomState.RECONNECTING);
        if (this.roomListener != null) {
            this.roomListener.onStateChanged(QNRoomState.RECONNECTING);
        }
    }

    /**
     * Peer side of the leave handshake; ignored unless disconnect started a leave.
     */
    @Override
    public void onPeerClosed() {
        if (leaving) {
            remoteClosed = true;
            if (localClosed) {
                resetRoomState();
            }
        }
    }
}
