/*
 * Manages one client's place in a signaling room. joinRoom reads app, room and user from the room
 * token, fetches an access token over HTTP, reads the signaling URL from it, and opens a WebSocket
 * whose open callback sends an auth signal. Most public calls post their work to a private
 * HandlerThread, so the send helpers, the message dispatcher and the shared stream and player
 * lists are normally touched on that one thread. Incoming 'type=json' frames are dispatched by
 * type, update that shared state and reach the listener. A socket close while still active
 * schedules a rejoin one second later.
 */
package com.qiniu.droid.rtc.peer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.core.RTCPeerCore;
import com.qiniu.droid.rtc.core.RTCStreamInfo;
import com.qiniu.droid.rtc.core.RtcError;
import com.qiniu.droid.rtc.util.HttpRequest;
import com.qiniu.droid.rtc.util.IdGenerator;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeOption;
import com.qiniu.droid.rtc.qos.QosManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.SessionDescription;

/**
 * Room signaling over a WebSocket channel.
 * Signaling work is posted to and run on the manager's own handler thread.
 */

public class RoomManager implements RTCSignaling, SocketObserver {

    private static final String TAG = "RoomManager";

    /**
     * Remote streams known to the room, looked up by stream id or user id through findStream. They
     * are filled from the auth response, on-add-stream, sub-res and my-subs, and cleared by
     * joinRoom and by every auth response.
     */
    private ArrayList<RTCStreamInfo> streams;
    /**
     * User ids from the auth response's players list, kept current by on-player-in and
     * on-player-out. getPlayerIds hands out this list itself.
     */
    private ArrayList<String> playerIds;
    /**
     * True when the auth response's players array held exactly one entry; left as it was when that
     * array is missing or empty.
     */
    private boolean hasSinglePlayer = false;
    private WebSocketChannel webSocketChannel;
    /**
     * Sent with auth only when above zero, so the server can resume the session. It is reset to 0
     * by joinRoom and by error codes 10004 and 10012, and taken from 'reconntoken' in each auth
     * response.
     */
    private int reconnectToken = 0;
    private String accessToken;
    private String sessionId;
    private String signalingUrl;
    /**
     * Written on the handler thread by connect, rejoin, disconnect, the dispatcher and
     * scheduleRejoin. isAuthorized reads it to gate sending, and isActive reads it to gate
     * rejoining.
     */
    private RoomState state;
    private RTCSignalingListener callback;
    private String roomToken;
    private String appId;
    private String roomName;
    /**
     * Picks how scheduleRejoin reconnects after a close: true repeats the full joinRoom with the
     * room token, false reopens the existing channel. Error code 10012 sets it to true, 10004 sets
     * it to false, and joinRoom resets it to false.
     */
    private boolean retryOnFailure = false;
    private Context appContext;
    /**
     * Created on first use and shared by every armed request, so only one set of signal type and
     * stream id exists at a time.
     */
    private SignalTimeoutTask timeoutTask;
    /**
     * Bound to the looper of the HandlerThread started in the constructor; every posted runnable
     * and delayed timeout runs there.
     */
    private final Handler handler;
    private String userId;
    private boolean publishVideo = true;
    private boolean publishAudio = true;
    /**
     * Id of this client's own published stream, taken from pub-res or from the first my-pubs
     * entry. It is cleared on socket close and on codes 10004 and 10012, so the next publish asks
     * for a new stream.
     */
    private String publishStreamId;
    /**
     * Each of these times is recorded when its request is sent and passed to QosManager with the
     * matching response or event to report latency.
     */
    private long joinTimeMillis;
    private long kickTimeMillis;
    private long publishTimeMillis;
    private long unpublishTimeMillis;
    private long subscribeTimeMillis;
    private long unsubscribeTimeMillis;

    /**
     * Only NEW and AUTHORIZED let a pending timeout report an error, and only AUTHORIZED allows
     * the send helpers to send. LEAVE and REJOIN stop a socket close from scheduling another
     * rejoin.
     */
    private enum RoomState {
        NEW, AUTHORIZED, CLOSED, ERROR, REJOIN, LEAVE
    }

    /**
     * Keeps the application context so the manager does not hold the caller's context. It also
     * starts a dedicated HandlerThread, which keeps running until releaseLooper quits its looper.
     */
    public RoomManager(Context context, RTCSignalingListener callback) {
        this.appContext = context.getApplicationContext();
        this.callback = callback;
        this.streams = new ArrayList<>();
        this.playerIds = new ArrayList<>();
        state = RoomState.NEW;
        HandlerThread thread = new HandlerThread("RoomManager");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Clears the reconnect token, the retry flag and the known streams so the next auth is a fresh
     * join, then posts connect. The room token is reported to QosManager at once on the calling
     * thread. scheduleRejoin also calls this when it retries with the room token.
     */
    @Override
    public synchronized void joinRoom(final String roomToken) {
        this.roomToken = roomToken;
        this.reconnectToken = 0;
        this.retryOnFailure = false;
        this.streams.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
        QosManager.getInstance().reportRoomToken(this.roomToken);
    }

    /**
     * Posted, so it runs after any work already queued. wasAuthorized is read before disconnect
     * sets CLOSED, so a leave is reported only for a room that was joined. Setting LEAVE
     * afterwards keeps a later socket close from rejoining. With releaseLooper true the handler
     * thread stops, but onRoomLeft still fires from this runnable.
     */
    @Override
    public synchronized void leave(final boolean releaseLooper) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean wasAuthorized = state == RoomState.AUTHORIZED;
                disconnect();
                state = RoomState.LEAVE;
                if (wasAuthorized) {
                    QosManager.getInstance().reportLeave(0);
                }
                if (releaseLooper) {
                    releaseLooper();
                }
                callback.onRoomLeft();
            }
        });
    }

    /**
     * Leaves but keeps the handler thread running, so the same manager can join again.
     */
    @Override
    public synchronized void leaveRoom() {
        leave(false);
    }

    /**
     * Posted so that sendCandidate's stream and connection lookups run on the handler thread, in
     * order with incoming messages that change those lists.
     */
    @Override
    public void addCandidate(final String userId, final IceCandidate candidate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendCandidate(userId, candidate);
            }
        });
    }

    @Override
    public void sendOffer(final String userId, final SessionDescription sdp) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendSdpOffer(userId, sdp);
            }
        });
    }

    @Override
    public void publish(final boolean enableAudio, final boolean enableVideo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendPublish(enableAudio, enableVideo);
            }
        });
    }

    /**
     * publishStreamId is read when the runnable runs, not when unpublish is called, so a pub-res
     * processed in between is taken into account.
     */
    @Override
    public void unpublish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendUnpublish(publishStreamId);
            }
        });
    }

    /**
     * Runs on the calling thread rather than being posted. It changes the flag that sendSubscribe
     * checks; a user with no known stream is ignored.
     */
    @Override
    public void setUserSubscribed(String userId, boolean subscribed) {
        RTCStreamInfo stream = findStream("userId", userId);
        if (stream != null) {
            stream.subscribed = subscribed;
        }
    }

    /**
     * Resolves the user's stream id on the handler thread. If the user has no stream the id is
     * null, sendSubscribe finds no entry for it, and the request is logged and dropped.
     */
    @Override
    public void subscribe(final String userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String streamId = getStreamIdByUser(userId);
                sendSubscribe(streamId);
            }
        });
    }

    /**
     * The stream and connection ids are both read from the stream list when the runnable runs, not
     * when unsubscribe is called.
     */
    @Override
    public void unsubscribe(final String userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String streamId = getStreamIdByUser(userId);
                String connId = getConnIdByStream(streamId);
                sendUnsubscribe(streamId, connId);
            }
        });
    }

    /**
     * userId is passed through, but sendMute always targets this client's own publish stream.
     */
    @Override
    public void muteStream(final String userId, final boolean muteAudio, final boolean muteVideo) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                sendMute(userId, muteAudio, muteVideo);
            }
        });
    }

    @Override
    public void kickPlayer(final String userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendKick(userId);
            }
        });
    }

    @Override
    public void createMergeJob(final QNMergeJob mergeJob) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendCreateMergeJob(mergeJob);
            }
        });
    }

    /**
     * Dropped before authorization or when the job has no id; otherwise the job's own JSON is sent
     * as 'create-merge-job'. No timeout is armed, although the create-merge-job-res handler still
     * cancels any pending one.
     */
    private void sendCreateMergeJob(QNMergeJob mergeJob) {
        if (!isAuthorized()) {
            return;
        }
        if (mergeJob == null || TextUtils.isEmpty(mergeJob.getMergeJobId())) {
            Logging.e(TAG, "merge job id is error!");
            return;
        }

        JSONObject payload = mergeJob.toJsonObject();
        sendSignal("create-merge-job", payload);
        Logging.i(TAG, "create merge job.");
    }

    @Override
    public void setMergeOption(final QNMergeOption mergeOption) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendMergeOption(mergeOption);
            }
        });
    }

    /**
     * When the option names the local user the target is this client's publish stream; otherwise
     * it is the stream found for that user. The id is added as 'streamid' to the option's own
     * JSON.
     */
    private void sendMergeOption(QNMergeOption mergeOption) {
        if (!isAuthorized()) {
            return;
        }
        if (mergeOption == null || TextUtils.isEmpty(mergeOption.getUserId())) {
            Logging.e(TAG, "User id is error!");
            return;
        }

        String userId = mergeOption.getUserId();
        String targetStreamId;
        if (userId.equals(this.userId)) {
            targetStreamId = publishStreamId;
        } else {
            targetStreamId = getStreamIdByUser(userId);
        }

        JSONObject payload = mergeOption.toJsonObject();
        JsonUtils.put(payload, "streamid", targetStreamId);
        sendSignal("set-merge-opt", payload);

        Logging.i(TAG, String.format("set merge option: %s, streamId = %s"
                , mergeOption.toString(), targetStreamId));
    }

    /**
     * sendStopMerge has no state check, so it sends whenever a channel exists.
     */
    @Override
    public void stopMerge(String jobId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendStopMerge(jobId);
            }
        });
    }

    /**
     * Drops frames unless the channel reports CONNECTED or AUTHORIZED. Accepted text goes to
     * processMessage on the handler thread, so all parsing and list updates stay on that thread.
     */
    @Override
    public void onWebSocketMessage(final String message) {
        if (webSocketChannel.getState() != WebSocketChannel.ConnectionState.CONNECTED &&
                webSocketChannel.getState() != WebSocketChannel.ConnectionState.AUTHORIZED) {
            Logging.e(TAG, "Got WebSocket message in non authorized state.");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                processMessage(message);
            }
        });
    }

    /**
     * Cancels any pending timeout. Unless the state is LEAVE or REJOIN, it forgets the publish id
     * and schedules a rejoin. disconnect leaves the state at CLOSED, which still counts as active,
     * so a close that follows error code 10004 or 10012 rejoins.
     */
    @Override
    public void onWebSocketClose(int code, String reason) {
        cancelSignalTimer();
        if (isActive()) {
            publishStreamId = null;
            scheduleRejoin(retryOnFailure);
        }
    }

    /**
     * Routed through onError, which reports code 20100 and sets ERROR. No rejoin is scheduled from
     * this path.
     */
    @Override
    public void onWebSocketError(final String description) {
        cancelSignalTimer();
        onError("WebSocket error: " + description);
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * Authenticates as soon as the socket opens. It sends the saved access token, the user id as
     * player data, and the current reconnect token.
     */
    @Override
    public void onWebSocketOpen() {
        sendAuth(accessToken, userId, reconnectToken);
    }

    @Override
    public RTCStreamInfo getStream(String streamId) {
        return findStream("streamId", streamId);
    }

    /**
     * These getters return the manager's own lists, which the handler thread keeps changing.
     */
    @Override
    public ArrayList<String> getPlayerIds() {
        return playerIds;
    }

    @Override
    public ArrayList<RTCStreamInfo> getStreams() {
        return streams;
    }

    @Override
    public boolean isSinglePlayer() {
        return hasSinglePlayer;
    }

    // Requests auth and parse auth info.
    private RtcError requestAuth(String appId, String roomName, String roomToken, String userId) {
        // A blocking GET on the handler thread, with the URL built from the base address and the
        // values parsed from the room token. A null body becomes an RtcError carrying the
        // request's own code and message. Its result decides whether connect opens the socket.
        String authUrl = AddressProvider.getBaseUrl(appContext) + "/v3/apps/" + appId + "/rooms/" + roomName + "/auth"
                + "?user=" + userId + "&token=" + roomToken;
        HttpRequest httpRequest = new HttpRequest("GET", authUrl, null);
        String authVal = httpRequest.execute(false);
        if (authVal == null) {
            return new RtcError(httpRequest.getCode(), httpRequest.getMessage());
        }
        try {
            JSONObject jsonObject = new JSONObject(authVal);
            // optString yields "" for a missing key, so a missing token fails parseAccessToken's
            // three-part check with 20103 rather than the null check.
            accessToken = jsonObject.optString("accessToken");
            sessionId = jsonObject.optString("sessionId");
            return parseAccessToken(accessToken);
        } catch (JSONException e) {
            String errorMsg = "getAccessToken error: " + e.getMessage();
            Logging.e(TAG, errorMsg);
            return new RtcError(20104, errorMsg);
        }
    }

    // Parses the room token, requests auth and opens the signaling WebSocket.
    private void connect() {
        // Back to NEW, so senders are refused until auth-res arrives while the auth timeout armed
        // after the socket opens can still report.
        state = RoomState.NEW;
        RtcError error = parseRoomToken(roomToken);
        // A bad room token stops here with its own code, before any QoS update or network request.
        if (error.getCode() != 0) {
            callback.onError(error.getCode(), error.getMessage());
            return;
        }
        QosManager.getInstance().updateRoomInfo(userId, roomName, appId);
        Logging.d(TAG, "Connect to room: " + roomName);
        // Timing brackets only the blocking HTTP call, and it is reported whatever the outcome.
        long startAuthTimeMills = System.currentTimeMillis();
        RtcError authError = requestAuth(appId, roomName, roomToken, userId);
        long endAuthTimeMills = System.currentTimeMillis();

        if (authError.getCode() == 0) {
            // Marks when the socket connect starts; handleAuthResponse reports this time as the
            // join time.
            joinTimeMillis = System.currentTimeMillis();
            // Every full join builds a new channel bound to this handler and observer.
            // signalingUrl was set by parseAccessToken inside requestAuth.
            webSocketChannel = new WebSocketChannel(handler, this);
            webSocketChannel.connect(signalingUrl);
            QosManager.getInstance().startSession(sessionId);
        } else {
            callback.onError(authError.getCode(), authError.getMessage());
        }
        QosManager.getInstance().reportAuthTiming(startAuthTimeMills, endAuthTimeMills,
                authError.getCode(), authError.getMessage(), roomToken, accessToken);
    }

    // Re-connects to WebSocket
    private void rejoin() {
        // Reopens the socket to the signaling URL already known, with no new HTTP auth.
        // onWebSocketOpen then sends the saved access token and reconnect token. A new channel is
        // made only when none exists.
        Logging.d(TAG, "Rejoin the room");
        if (webSocketChannel == null) {
            webSocketChannel = new WebSocketChannel(handler, this);
        }
        state = RoomState.NEW;
        webSocketChannel.connect(signalingUrl);
    }

    // Disconnects and tell WebSocket.
    private void disconnect() {
        // Sets CLOSED first so isAuthorized refuses further sends, and cancels the timeout. It
        // then gives the channel a built 'disconnect' signal with code 0 and error "0". The
        // channel object is kept for rejoin to reuse.
        Logging.i(TAG, "Disconnect. Room state: " + state);
        state = RoomState.CLOSED;
        cancelSignalTimer();
        if (webSocketChannel != null) {
            JSONObject eventJson = new JSONObject();
            JsonUtils.put(eventJson, "code", 0);
            JsonUtils.put(eventJson, "error", "0");
            String event = buildSignal("disconnect", eventJson);
            webSocketChannel.disconnect(event, true);
        }
    }

    /**
     * Handles control-res. A missing command is reported as 20101. For 'kickplayer' the listener
     * gets the user id and QosManager gets the latency from kickTimeMillis. Any other command is
     * ignored.
     */
    private void handleControl(JSONObject json) {
        String command = json.optString("command");
        if (command.isEmpty()) {
            Logging.e(TAG, "Error message: " + json);
            if (callback != null) {
                callback.onError(20101, "unknown signal message!");
            }
            return;
        }
        if (command.equals("kickplayer")) {
            String userId = json.optString("playerid");
            Logging.i(TAG, "kick out user: " + userId + ", done");
            if (callback != null) {
                callback.onPlayerKicked(userId);
            }
            QosManager.getInstance().reportUserSignal(userId, kickTimeMillis);
        }
    }

    private void processMessage(String msg) {
        // Splits at the first '='. For 'sub-res={"streamid":"s1"}' sepPos is 7, giving type
        // 'sub-res' and the JSON after it. A frame with no '=' (-1) or starting with '=' (0) is
        // dropped.
        int sepPos = msg.indexOf("=");
        if (sepPos <= 0) {
            Logging.e(TAG, "vdn msg is error!");
            return;
        }
        String msgType = msg.substring(0, sepPos);
        String msgData = msg.substring(sepPos + 1);
        // Pings arrive repeatedly, so they are left out of the log.
        if (!msgType.equals("ping")) {
            Logging.d(TAG, "WSS->C: msg type = " + msgType);
        }

        try {
            JSONObject json = new JSONObject(msgData);
            // optString gives an empty string for a missing key, so these three ids are never
            // null.
            String streamId = json.optString("streamid");
            String connId = json.optString("connid");
            String playerId = json.optString("playerid");

            // Error handling runs before the type switch, so a response with a non-zero code never
            // reaches its success branch. A code of 0 falls through to normal handling.
            if (json.has("code")) {
                int errorCode = json.optInt("code");
                String errorMsg = json.optString("error");
                if (errorCode != 0) {
                    Logging.i(TAG, "error code = " + errorCode + ", msg: " + errorMsg);
                    cancelSignalTimer();
                    // Both codes drop the reconnect token and publish id and then disconnect. The
                    // close that follows rejoins: 10012 by a full join with the room token, 10004
                    // by reopening the socket with no reconnect token.
                    if (errorCode == 10004 || errorCode == 10012) {
                        retryOnFailure = errorCode == 10012;
                        reconnectToken = 0;
                        publishStreamId = null;
                        disconnect();
                    } else {
                        // Any other code moves the state to LEAVE, which stops sending and
                        // rejoining. For a failed sub-res it clears the subscribed flag so the
                        // stream can be subscribed again, then reports the code.
                        state = RoomState.LEAVE;
                        if (msgType.equals("sub-res")) {
                            setSubscribed(streamId, false);
                        }
                        if (callback != null) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                    return;
                }
            }

            switch (msgType) {
                // Lists are rebuilt from the response before AUTHORIZED is set and the channel and
                // listener are told. So the listener already sees the restored room when
                // onAuthorized fires.
                case "auth-res":
                    cancelSignalTimer();
                    handleAuthResponse(json);
                    state = RoomState.AUTHORIZED;
                    webSocketChannel.onAuthorized();
                    callback.onAuthorized();
                    break;
                // The server's stream id becomes the publish id used by later unpublish, mute,
                // offer and candidate signals. It is reported with the start time and audio/video
                // flags saved by sendPublish.
                case "pub-res":
                    cancelSignalTimer();
                    publishStreamId = streamId;
                    if (publishStreamId != null) {
                        callback.onPublish(streamId);
                    }
                    QosManager.getInstance().reportMediaEnabled(
                            publishStreamId, publishTimeMillis, System.currentTimeMillis(), publishAudio, publishVideo);
                    break;
                // Stores the connection id on the stream entry, creating one if the stream is
                // unknown, and marks it subscribed. The listener gets both ids and QosManager gets
                // the subscribe latency.
                case "sub-res":
                    cancelSignalTimer();
                    updateConnId(streamId, connId);
                    setSubscribed(streamId, true);
                    if (streamId != null && connId != null) {
                        callback.onSubscribed(streamId, connId);
                    }
                    QosManager.getInstance().reportPublishSignal(getUserIdByStream(streamId), streamId, connId,
                            subscribeTimeMillis, System.currentTimeMillis());
                    break;
                case "unpub-res":
                    QosManager.getInstance().reportPublishResult(publishStreamId, unpublishTimeMillis);
                    break;
                case "unsub-res":
                    QosManager.getInstance().reportSubscribeResult(streamId, connId, getUserIdByStream(streamId), unsubscribeTimeMillis);
                    break;
                // The sdp text is wrapped as an answer-type SessionDescription. A missing 'sdp'
                // throws, and the frame is logged and skipped.
                case "webrtc-answer":
                    SessionDescription sessionDescription = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm("answer"), json.getString("sdp"));
                    callback.onSdpAnswer(streamId, connId, sessionDescription);
                    break;
                // The candidate comes as a JSON string inside the payload, so it is parsed a
                // second time. jsonToCandidate needs all three fields.
                case "webrtc-candidate":
                    JSONObject candidateObj = new JSONObject(json.getString("candidate"));
                    callback.onRemoteCandidate(streamId, connId, jsonToCandidate(candidateObj));
                    break;
                // All three keys must be present. A state for this client's publish stream is
                // reported under the local user. For a remote stream the subscribed flag is
                // cleared so a later subscribe is accepted; entries without a user id are skipped.
                case "webrtc-icestate":
                    if (!json.has("streamid") || !json.has("connid") || !json.has("connected")) {
                        Logging.e(TAG, "webrtc-icestate signal does not match the rules that have been agreed!");
                        return;
                    }
                    boolean iceConnected = json.optBoolean("connected", true);
                    if (streamId.equals(publishStreamId)) {
                        callback.onIceState(userId, streamId, connId, iceConnected);
                    } else {
                        RTCStreamInfo stream = getStream(streamId);
                        if (stream != null && stream.userId != null) {
                            stream.subscribed = false;
                            callback.onIceState(stream.userId, streamId, connId, iceConnected);
                        }
                    }
                    break;
                // Adds or updates the remote stream entry. A missing enable flag counts as
                // enabled.
                case "on-add-stream":
                    boolean audio = json.optBoolean("enable-audio", true);
                    boolean video = json.optBoolean("enable-video", true);
                    updateStream(streamId, playerId, audio, video);
                    if (this.callback != null) {
                        this.callback.onStreamAdded(playerId, streamId, audio, video);
                    }
                    break;
                case "on-remove-stream":
                    removeStream(streamId);
                    if (this.callback != null) {
                        this.callback.onStreamRemoved(playerId);
                    }
                    break;
                case "on-player-in":
                    if (this.playerIds != null) {
                        this.playerIds.add(playerId);
                    }
                    if (this.callback != null) {
                        this.callback.onPlayerJoined(playerId);
                    }
                    break;
                // The leaving user's stream is found by user id and removed before the player id
                // is dropped. If the user had no stream, null is passed and nothing matches.
                case "on-player-out":
                    String strId = getStreamIdByUser(playerId);
                    removeStream(strId);
                    if (this.playerIds != null) {
                        this.playerIds.remove(playerId);
                    }
                    if (this.callback != null) {
                        this.callback.onPlayerLeft(playerId);
                    }
                    break;
                // sendPong posts the reply, so it is sent after this message finishes processing.
                case "ping":
                    sendPong();
                    break;
                // Stores the remote mute flags on the stream, with a missing flag read as false.
                case "mute-stream":
                    boolean audioMuted = json.optBoolean("mute-audio");
                    boolean videoMuted = json.optBoolean("mute-video");
                    setStreamMute(streamId, audioMuted, videoMuted);
                    if (this.callback != null) {
                        this.callback.onMuteChanged(playerId, audioMuted, videoMuted);
                    }
                    break;
                case "create-merge-job-res":
                    cancelSignalTimer();
                    String jobId = json.optString("id");
                    if (this.callback != null) {
                        this.callback.onMergeJobCreated(jobId);
                    }
                    break;
                case "control-res":
                    cancelSignalTimer();
                    handleControl(json);
                    break;
                default:
                    Logging.i(TAG, "unknown msg type: " + msgType);
                    break;
            }
        } catch (JSONException e) {
            Logging.e(TAG, "processMessage error: " + e.getMessage());
        }
    }

    // Stores stream info in the manager.
    private void updateStream(String streamId, String userId, boolean enableAudio, boolean enableVideo) {
        // Updates the entry with this stream id in place or appends one, so a repeated
        // on-add-stream keeps a single entry per stream.
        RTCStreamInfo stream = findStream("streamId", streamId);
        if (stream != null) {
            stream.userId = userId;
            stream.enableAudio = enableAudio;
            stream.enableVideo = enableVideo;
        } else {
            RTCStreamInfo streamInfo = new RTCStreamInfo();
            streamInfo.streamId = streamId;
            streamInfo.userId = userId;
            streamInfo.enableAudio = enableAudio;
            streamInfo.enableVideo = enableVideo;
            streams.add(streamInfo);
        }
    }

    /**
     * An entry added here holds only stream and connection ids, with no user id; a later
     * on-add-stream for the same stream fills in the rest.
     */
    private void updateConnId(String streamId, String connId) {
        RTCStreamInfo stream = findStream("streamId", streamId);
        if (stream != null) {
            stream.connId = connId;
        } else {
            RTCStreamInfo streamInfo = new RTCStreamInfo();
            streamInfo.streamId = streamId;
            streamInfo.connId = connId;
            streams.add(streamInfo);
        }
    }

    /**
     * Streams not in the list are ignored by this setter and by setStreamMute.
     */
    private void setSubscribed(String streamId, boolean subscribed) {
        RTCStreamInfo stream = findStream("streamId", streamId);
        if (stream != null) {
            stream.subscribed = subscribed;
        }
    }

    private void setStreamMute(String streamId, boolean audioMuted, boolean videoMuted) {
        RTCStreamInfo stream = findStream("streamId", streamId);
        if (stream != null) {
            stream.muteAudio = audioMuted;
            stream.muteVideo = videoMuted;
        }
    }

    /**
     * Removes only the first entry with this id. The break ends the for-each loop right after the
     * list changes, so iteration never continues over the modified list.
     */
    private void removeStream(String streamId) {
        for (RTCStreamInfo stream : streams) {
            if (stream.streamId.equals(streamId)) {
                streams.remove(stream);
                break;
            }
        }
    }

    /**
     * Logs and drops the signal when no channel has been built yet, for example before the first
     * connect.
     */
    private void sendSignal(String name, JSONObject payload) {
        if (webSocketChannel == null) {
            Logging.e(TAG, "Error: WebSocket is null!");
            return;
        }
        String signal = buildSignal(name, payload);
        webSocketChannel.send(signal);
    }

    // Builds a VDN protocol command in the form "type=json".
    private String buildSignal(String type, JSONObject payload) {
        // For type 'pub' with payload {"enable-audio":true} the result is
        // 'pub={"enable-audio":true}'.
        String message = type + "=" + payload.toString();
        if (!type.equals("pong")) {
            Logging.d(TAG, "C->WSS: " + type);
        }
        return message;
    }

    /**
     * Posts a step that sets REJOIN, so further closes are ignored while waiting, queues the
     * reconnect one second later, and tells the listener at once. The delayed step either runs
     * joinRoom, which reparses the token and redoes HTTP auth, or rejoin, which only reopens the
     * socket.
     */
    private void scheduleRejoin(final boolean useRoomToken) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = RoomState.REJOIN;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (useRoomToken) {
                            joinRoom(roomToken);
                        } else {
                            rejoin();
                        }
                    }
                }, 1000);
                callback.onRejoin();
            }
        });
    }

    /**
     * Builds one entry per element, skipping this user's own streams. An element that is not an
     * object is logged and skipped, and the rest are still read. Missing enable flags default to
     * true and missing mute flags to false.
     */
    private void parseStreams(JSONArray streamArray) {
        if (streamArray == null || streamArray.length() == 0) {
            return;
        }
        for (int i = 0; i < streamArray.length(); i++) {
            try {
                JSONObject jsonObject = streamArray.getJSONObject(i);
                RTCStreamInfo streamInfo = new RTCStreamInfo();
                streamInfo.streamId = jsonObject.optString("streamid");
                streamInfo.userId = jsonObject.optString("playerid");
                streamInfo.enableAudio = jsonObject.optBoolean("enable-audio", true);
                streamInfo.enableVideo = jsonObject.optBoolean("enable-video", true);
                streamInfo.muteAudio = jsonObject.optBoolean("mute-audio");
                streamInfo.muteVideo = jsonObject.optBoolean("mute-video");
                if (!streamInfo.userId.equals(this.userId)) {
                    streams.add(streamInfo);
                }
            } catch (JSONException e) {
                Logging.e(TAG, "getPublishList error: " + e.getMessage());
            }
        }
    }

    /**
     * Appends every listed id, this user's included. With players [u1] hasSinglePlayer becomes
     * true; with [u1, u2] it becomes false.
     */
    private void parsePlayers(JSONArray playersArray) {
        if (playersArray == null || playersArray.length() == 0) {
            return;
        }
        for (int i = 0; i < playersArray.length(); i++) {
            try {
                JSONObject jsonObject = playersArray.getJSONObject(i);
                String userId = jsonObject.optString("playerid");
                this.playerIds.add(userId);
            } catch (JSONException e) {
                Logging.e(TAG, "getUserList error: " + e.getMessage());
            }
        }
        hasSinglePlayer = playersArray.length() == 1;
    }

    /**
     * Called only from the auth-res case, before the state becomes AUTHORIZED.
     */
    private void handleAuthResponse(JSONObject json) {
        /**
         * Parse and process auth response
         *
         * example:
         * {
         *  "streams":[
         *           {"streamid":"l9t4v2uit",
         *            "playerid":"u1", "mute-audio":false,
         *            "mute-video":false, "enable-audio":true,
         *            "enable-video":true
         *             }
         *           ],
         *  "players":[
         *            {"playerid":"u1"},
         *            {"playerid":"u2"}
         *            ],
         *  "my-pubs":[
         *            {"streamid":"l9t4v2uit", "enable-audio":true, "enable-video":true}
         *            ],
         *  "my-subs":[
         *           {"streamid":"kyaxz29my",
         *           "connid":"xbxkcer5duux5jvd"}
         *           ],
         *  "stun-server-addr":"203.0.113.10:3478",
         *  "reconntoken":1379180559}
         */
        playerIds.clear();
        // Clearing both lists first makes an auth response after a reconnect replace the room view
        // instead of appending to it.
        streams.clear();
        if (json.has("streams")) {
            JSONArray streamArray = json.optJSONArray("streams");
            if (streamArray != null) {
                parseStreams(streamArray);
            }
        }

        if (json.has("players")) {
            JSONArray playersArray = json.optJSONArray("players");
            if (playersArray != null) {
                parsePlayers(playersArray);
            }
        }

        if (json.has("my-pubs")) {
            JSONArray pubsArray = json.optJSONArray("my-pubs");
            if (pubsArray != null && pubsArray.length() > 0) {
                try {
                    // Only the first my-pubs entry is read. The null fallback keeps
                    // publishStreamId null when the entry has no stream id.
                    JSONObject jsonObject = pubsArray.getJSONObject(0);
                    publishStreamId = jsonObject.optString("streamid", null);
                } catch (JSONException e) {
                    Logging.e(TAG, "my-pubs error: " + e.getMessage());
                }
            }
        }

        // Connection ids of subscriptions the server still holds for this client are put back on
        // their streams.
        if (json.has("my-subs")) {
            JSONArray subsArray = json.optJSONArray("my-subs");
            if (subsArray != null) {
                restoreSubscriptions(subsArray);
            }
        }

        if (json.has("stun-server-addr")) {
            String stunServer = json.optString("stun-server-addr");
            // Passed to RTCPeerCore through its static setter.
            RTCPeerCore.setStunServer(stunServer);
        }
        // Keeps the previous token when the response has none; the stored value goes out with the
        // next auth after a plain rejoin.
        this.reconnectToken = json.optInt("reconntoken", this.reconnectToken);
        QosManager.getInstance().reportAuthResult(0, "", joinTimeMillis, accessToken);
    }

    // Prepares auth info and send auth signal.
    private void sendAuth(final String token, final String playerData, final int reconnectToken) {
        // Called from onWebSocketOpen; posting moves the payload building and sending onto the
        // handler thread. A token of 0 or less is left out, as on a fresh join. The auth is sent
        // with sendRaw, and the auth timeout is armed right after.
        if (webSocketChannel == null) {
            Logging.e(TAG, "Error: WebSocketChannel is null!");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject payload = new JSONObject();
                JsonUtils.put(payload, "token", token);
                if (reconnectToken > 0) {
                    JsonUtils.put(payload, "reconntoken", reconnectToken);
                }
                JsonUtils.put(payload, "playerdata", playerData);
                String signal = buildSignal("auth", payload);
                webSocketChannel.sendRaw(signal);
                startSignalTimer("auth", null);
            }
        });
    }

    /**
     * Sends the known publish id, for example one restored from my-pubs, so that stream is
     * published again; a first publish carries none. The start time and flags are kept for the
     * pub-res report.
     */
    private void sendPublish(boolean enableAudio, boolean enableVideo) {
        if (!isAuthorized()) {
            return;
        }
        Logging.i(TAG, "Publish.");
        this.publishTimeMillis = System.currentTimeMillis();
        this.publishAudio = enableAudio;
        this.publishVideo = enableVideo;
        JSONObject payload = new JSONObject();
        if (publishStreamId != null) {
            JsonUtils.put(payload, "streamid", publishStreamId);
        }
        JsonUtils.put(payload, "enable-audio", enableAudio);
        JsonUtils.put(payload, "enable-video", enableVideo);
        sendSignal("pub", payload);
        startSignalTimer("pub", null);
    }

    /**
     * Refuses streams that are unknown or already flagged subscribed, and sets the flag before
     * sending so a duplicate request waiting in the queue is dropped. The flag is cleared again by
     * a sub-res error, a sub timeout, an ICE state message or unsubscribe. A connection id
     * restored from my-subs is sent along.
     */
    private void sendSubscribe(String streamId) {
        if (!isAuthorized()) {
            return;
        }
        RTCStreamInfo stream = getStream(streamId);
        if (stream == null) {
            Logging.e(TAG, "The stream has been losted, so discarded! streamid = " + streamId);
            return;
        }
        if (stream.subscribed) {
            Logging.e(TAG, "The stream has been subscribed, so discarded! streamid = " + streamId);
            return;
        }
        stream.subscribed = true;
        Logging.i(TAG, "Subscribe. streamId = " + streamId);
        this.subscribeTimeMillis = System.currentTimeMillis();

        JSONObject payload = new JSONObject();
        JsonUtils.put(payload, "streamid", streamId);
        String connId = getConnIdByStream(streamId);
        if (connId != null) {
            JsonUtils.put(payload, "connid", connId);
        }
        sendSignal("sub", payload);
        startSignalTimer("sub", streamId);
    }

    /**
     * unpublish passes publishStreamId itself, so the id checked here and the id sent match. No
     * timeout is armed.
     */
    private void sendUnpublish(String streamId) {
        if (!isAuthorized()) {
            return;
        }
        if (publishStreamId == null || publishStreamId.isEmpty()) {
            Logging.e(TAG, "Error: steam id can't be empty!");
            return;
        }
        Logging.i(TAG, "Stop publish.");
        this.unpublishTimeMillis = System.currentTimeMillis();
        JSONObject payload = new JSONObject();
        JsonUtils.put(payload, "streamid", streamId);
        sendSignal("unpub", payload);
    }

    /**
     * The subscribed flag is cleared right after sending, without waiting for unsub-res, so the
     * stream can be subscribed again at once.
     */
    private void sendUnsubscribe(String streamId, String connId) {
        if (!isAuthorized()) {
            return;
        }
        Logging.i(TAG, "Unsubscribe. streamId = " + streamId);
        this.unsubscribeTimeMillis = System.currentTimeMillis();
        JSONObject payload = new JSONObject();
        JsonUtils.put(payload, "streamid", streamId);
        JsonUtils.put(payload, "connid", connId);
        sendSignal("unsub", payload);
        setSubscribed(streamId, false);
    }

    private void sendMute(String userId, boolean muteAudio, boolean muteVideo) {
        if (!isAuthorized()) {
            return;
        }
        // Mute always applies to this client's publish stream, and the given user id is sent as
        // 'playerid'.
        String streamId = publishStreamId;
        JSONObject payload = new JSONObject();
        JsonUtils.put(payload, "playerid", userId);
        JsonUtils.put(payload, "streamid", streamId);
        JsonUtils.put(payload, "mute-audio", muteAudio);
        JsonUtils.put(payload, "mute-video", muteVideo);
        sendSignal("mute-stream", payload);
    }

    /**
     * Sent as a 'control' signal. Its timeout is armed under the name 'kickplayer' and cancelled
     * by control-res.
     */
    private void sendKick(String userId) {
        if (!isAuthorized()) {
            return;
        }
        Logging.i(TAG, "kick out user: " + userId);
        kickTimeMillis = System.currentTimeMillis();
        JSONObject payload = new JSONObject();
        JsonUtils.put(payload, "command", "kickplayer");
        JsonUtils.put(payload, "playerid", userId);
        sendSignal("control", payload);
        startSignalTimer("kickplayer", userId);
    }

    private void restoreSubscriptions(JSONArray subArray) {
        /**
         * Process my-subs
         *
         * "my-subs":[{"streamid":"kyaxz29my",
         *             "connid":"xbxkcer5duux5jvd"}
         *             ]
         */
        if (subArray == null || subArray.length() == 0) {
            return;
        }
        // Each entry records its connection id on its stream, creating an entry with no user id if
        // the stream is not listed. Elements that cannot be read are logged and skipped.
        for (int i = 0; i < subArray.length(); i++) {
            try {
                JSONObject jsonObject = subArray.getJSONObject(i);
                String streamId = jsonObject.optString("streamid");
                String connId = jsonObject.optString("connid");
                updateConnId(streamId, connId);
            } catch (JSONException e) {
                Logging.e(TAG, "getSubscribeList error: " + e.getMessage());
            }
        }
    }

    private void sendStopMerge(String jobId) {
        // A null or empty job id leaves the payload empty.
        JSONObject payload = new JSONObject();
        if (!TextUtils.isEmpty(jobId)) {
            JsonUtils.put(payload, "id", jobId);
        }

        sendSignal("stop-merge", payload);
        Logging.i(TAG, "stop merge stream.");
    }

    // Sends ICE candidate to remote peer.
    private void sendCandidate(String userId, IceCandidate candidate) {
        if (!isAuthorized()) {
            return;
        }
        // A candidate for the local user goes with this client's publish stream; any other user's
        // goes with that user's stream. The connection id is looked up for the chosen stream
        // either way.
        String streamId;
        if (userId.equals(this.userId)) {
            streamId = this.publishStreamId;
        } else {
            streamId = getStreamIdByUser(userId);
        }
        String connId = getConnIdByStream(streamId);
        JSONObject payload = new JSONObject();
        JsonUtils.put(payload, "streamid", streamId);
        JsonUtils.put(payload, "connid", connId);
        // The candidate JSON is embedded as a string, the same form that webrtc-candidate messages
        // use on receipt.
        JsonUtils.put(payload, "candidate", candidateToJson(candidate).toString());

        sendSignal("webrtc-candidate", payload);
    }

    // Sends SDP to remote peer.
    private void sendSdpOffer(String userId, SessionDescription sdp) {
        if (!isAuthorized()) {
            return;
        }
        // Stream and connection ids are resolved the same way as in sendCandidate.
        String streamId;
        if (userId.equals(this.userId)) {
            streamId = this.publishStreamId;
        } else {
            streamId = getStreamIdByUser(userId);
        }
        String connId = getConnIdByStream(streamId);
        JSONObject payload = new JSONObject();
        JsonUtils.put(payload, "streamid", streamId);
        JsonUtils.put(payload, "connid", connId);
        JsonUtils.put(payload, "sdp", sdp.description);

        sendSignal("webrtc-offer", payload);
    }

    private void sendPong() {
        // Posted even though it is called on the handler thread, so the pong goes out after the
        // current message has been handled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendSignal("pong", new JSONObject());
            }
        });
    }

    private JSONObject candidateToJson(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        // These field names match what jsonToCandidate reads back.
        JsonUtils.put(json, "sdpMLineIndex", candidate.sdpMLineIndex);
        JsonUtils.put(json, "sdpMid", candidate.sdpMid);
        JsonUtils.put(json, "candidate", candidate.sdp);
        return json;
    }

    private IceCandidate jsonToCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(
                json.getString("sdpMid"),
                json.getInt("sdpMLineIndex"),
                json.getString("candidate"));
    }

    // Prepares signal timeout timer.
    private synchronized void startSignalTimer(String signal, String streamId) {
        // One task object serves every request, and set overwrites its type and stream id, so a
        // timeout reports the signal armed most recently. It fires 8000 ms after arming unless
        // cancelled.
        if (timeoutTask == null) {
            timeoutTask = new SignalTimeoutTask();
        }
        timeoutTask.set(signal, streamId);
        handler.postDelayed(timeoutTask, 8000);
    }

    // Cancels signal timeout timer.
    private synchronized void cancelSignalTimer() {
        if (timeoutTask == null) {
            return;
        }
        // removeCallbacks drops every pending posting of the shared task, so one cancel clears all
        // armed timeouts.
        handler.removeCallbacks(timeoutTask);
    }

    // Internal classes.
    private class SignalTimeoutTask implements Runnable {
        private String signalType;
        private String streamId;

        public void set(String signalType, String streamId) {
            this.signalType = signalType;
            this.streamId = streamId;
        }

        @Override
        public void run() {
            // Reports only while connecting or authorized, so a timeout after leave, error or
            // rejoin stays silent. A timed-out subscribe has its flag cleared so it can be
            // retried. The error is 20102, for example 'signal: sub timeout'.
            if (state == RoomState.NEW || state == RoomState.AUTHORIZED) {
                if (signalType.equals("sub") && !TextUtils.isEmpty(streamId)) {
                    setSubscribed(streamId, false);
                }
                if (callback != null) {
                    callback.onError(20102, "signal: " + signalType + " timeout");
                }
            }
        }
    }

    /**
     * Every refused send is logged together with the current state.
     */
    private synchronized boolean isAuthorized() {
        boolean authorized = (state == RoomState.AUTHORIZED);
        if (!authorized) {
            Logging.e(TAG, "Error: send WebSocket message in non authorized state." + " state = " + state);
        }
        return authorized;
    }

    /**
     * CLOSED, NEW, AUTHORIZED and ERROR all count as active, so only LEAVE or REJOIN stop
     * onWebSocketClose from scheduling a rejoin.
     */
    private synchronized boolean isActive() {
        return state != RoomState.LEAVE && state != RoomState.REJOIN;
    }

    /**
     * Posted so the change to ERROR happens on the handler thread; the listener then gets code
     * 20100 with the message.
     */
    private synchronized void onError(final String errorMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logging.e(TAG, errorMessage);
                state = RoomState.ERROR;
                callback.onError(20100, errorMessage);
            }
        });
    }

    public void releaseLooper() {
        // Once the looper quits, posted work no longer runs, so this manager cannot join again.
        handler.getLooper().quit();
    }

    /**
     * Expects three ':'-separated parts and reads appId, roomName and userId from the JSON that
     * IdGenerator decodes from the third. Null gives 20108, a wrong part count or undecodable text
     * 20103, invalid JSON 20104, and success code 0. For 'a:b:c:d' the split yields four parts and
     * fails.
     */
    private RtcError parseRoomToken(String roomToken) {
        if (roomToken == null) {
            Logging.e(TAG, "parseRoomToken error: roomToken is null!");
            return new RtcError(20108, "parseRoomToken error: roomToken is null!");
        }
        String[] strArray = roomToken.split(":");
        if (strArray.length != 3) {
            Logging.e(TAG, "parseRoomToken error: roomToken does not match the rules that have been agreed!");
            return new RtcError(20103, "parseRoomToken error: roomToken does not match the rules that have been agreed!");
        }
        String roomInfo = IdGenerator.decode(strArray[2]);
        if (roomInfo == null) {
            Logging.e(TAG, "parseRoomToken error: roomToken contain illegal characters!");
            return new RtcError(20103, "parseRoomToken error: roomToken contain illegal characters!");
        }
        try {
            JSONObject jsonObject = new JSONObject(roomInfo);
            appId = jsonObject.optString("appId");
            roomName = jsonObject.optString("roomName");
            userId = jsonObject.optString("userId");
            return new RtcError(0, null);
        } catch (JSONException e) {
            String errorMsg = "parseRoomToken error: " + e.getMessage();
            Logging.e(TAG, errorMsg);
            return new RtcError(20104, errorMsg);
        }
    }

    /**
     * Uses the same scheme with three '.'-separated parts, decoding the middle one and reading
     * 'signalingurl'. The dot is escaped because split takes a regular expression. A missing key
     * still returns code 0, with an empty signaling URL.
     */
    private RtcError parseAccessToken(String accessToken) {
        if (accessToken == null) {
            Logging.e(TAG, "parseAccessToken error: accessToken is null!");
            return new RtcError(20109, "parseAccessToken error: accessToken is null!");
        }
        String[] strArray = accessToken.split("\\.");
        if (strArray.length != 3) {
            Logging.e(TAG, "parseAccessToken error: accessToken does not match the rules that have been agreed!");
            return new RtcError(20103, "parseAccessToken error: accessToken does not match the rules that have been agreed!");
        }
        String token = IdGenerator.decode(strArray[1]);
        if (token == null) {
            Logging.e(TAG, "parseAccessToken error: accessToken contain illegal characters!");
            return new RtcError(20103, "parseAccessToken error: accessToken contain illegal characters!");
        }
        try {
            JSONObject jsonObject = new JSONObject(token);
            signalingUrl = jsonObject.optString("signalingurl");
            return new RtcError(0, null);
        } catch (JSONException e) {
            String errorMsg = "parseAccessToken error: " + e.getMessage();
            Logging.e(TAG, errorMsg);
            return new RtcError(20104, errorMsg);
        }
    }

    /**
     * These lookups return null when no entry matches.
     */
    private String getStreamIdByUser(String userId) {
        RTCStreamInfo stream = findStream("userId", userId);
        return stream != null ? stream.streamId : null;
    }

    private String getConnIdByStream(String streamId) {
        RTCStreamInfo stream = findStream("streamId", streamId);
        return stream != null ? stream.connId : null;
    }

    private String getUserIdByStream(String streamId) {
        RTCStreamInfo stream = findStream("streamId", streamId);
        return stream != null ? stream.userId : null;
    }

    /**
     * Returns the first entry whose user id or stream id equals the value. Any other key matches
     * nothing and yields null.
     */
    private RTCStreamInfo findStream(String key, String value) {
        if (streams != null) {
            for (RTCStreamInfo stream : streams) {
                if (key.equals("userId")) {
                    // Entries created from a connection id alone carry no user id.
                    if (stream.userId != null && stream.userId.equals(value)) {
                        return stream;
                    }
                } else if (key.equals("streamId")) {
                    if (stream.streamId.equals(value)) {
                        return stream;
                    }
                }
            }
        }
        return null;
    }
}
