/*
 * Posts every public call onto a private handler thread. Outgoing messages become "name=json"
 * text, and incoming text is split back into a type and a JSONObject. An auth reply updates the
 * channel and the SignalCallback before every parsed message goes to SignalDispatcher for reply
 * matching or listeners. connect must run first so the auth object exists when the socket opens.
 * disconnect quits this thread's looper, so work posted after it never runs.
 */
package com.qiniu.droid.rtc.signal;

import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.core.RtcError;
import com.qiniu.droid.rtc.peer.SocketObserver;
import com.qiniu.droid.rtc.peer.WebSocketChannel;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

/**
 * The v2 signal connection: "<type>=<json>" text frames over a WebSocketChannel, with requests,
 * timeouts and listeners kept by SignalDispatcher. The first frame after the socket opens is the auth
 * message; other frames wait in the channel until auth-res accepts it. All channel and dispatch work
 * runs on this client's own thread.
 */
public class SignalClient implements SocketObserver {

    private static final String TAG = "RTCSignalClient";
    /**
     * Each request has 6000 ms to be answered before the dispatcher reports a timeout.
     */
    private static final long REQUEST_TIMEOUT_MS = 6000;

    private final SignalCallback callback;
    private final SignalDispatcher core;
    private final Handler handler;
    private final WebSocketChannel channel;
    private JSONObject auth;

    public SignalClient(SignalCallback callback) {
        this.callback = callback;
        // An empty set of mock-timeout types means the dispatcher drops no incoming type.
        core = new SignalDispatcher(callback, Collections.<SignalType>emptySet());
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        channel = new WebSocketChannel(handler, this);
    }

    public void connect(final String url, final JSONObject auth) {
        handler.post(() -> {
            // The auth object is stored in the same task, before connect, so it is in place before
            // anything connect triggers.
            this.auth = auth;
            channel.connect(url);
        });
    }

    /**
     * Sends "disconnect" when authorized, closes the socket and stops both threads; pending
     * requests are dropped.
     */
    public void disconnect() {
        handler.post(() -> {
            channel.disconnect(frame(SignalType.DISCONNECT, new JSONObject()), false);
            core.clearPendingRequests();
            // The timers are cancelled first, then the dispatcher's looper and this one are quit,
            // so no timeout or later post runs.
            core.stopLooper();
            handler.getLooper().quit();
        });
    }

    public boolean isConnected() {
        // This reads the channel state directly on the caller's thread; it is not posted.
        return channel.getState() == WebSocketChannel.ConnectionState.AUTHORIZED;
    }

    public void addListener(final Set<SignalType> types, final EventListener listener) {
        handler.post(() -> core.addListener(types, listener));
    }

    public void removeListener(final EventListener listener) {
        handler.post(() -> core.removeListener(listener));
    }

    public void send(final SignalType type, final JSONObject data) {
        // Nothing is tracked for a plain send, so a reply only reaches listeners.
        handler.post(() -> channel.send(frame(type, data)));
    }

    /**
     * The request gets an "rpcid"; the reply with the same rpcid, or a timeout, completes callback.
     */
    public void sendRequest(final SignalType type, final JSONObject data, final ResponseCallback callback) {
        handler.post(() -> {
            // scheduleRequest must run before frame(), because it writes a generated "rpcid" into
            // data when the data has none; serialised first, the request would go out without the
            // id its reply is matched on.
            core.scheduleRequest(type, data, callback, REQUEST_TIMEOUT_MS);
            channel.send(frame(type, data));
        });
    }

    private static String frame(SignalType type, JSONObject data) {
        Logging.d(TAG, "C->WSS: " + type.getWireName());
        // For example, a type with wire name "name" and data {"a":1} gives the text name={"a":1}.
        return type.getWireName() + "=" + data.toString();
    }

    @Override
    public void onWebSocketOpen() {
        channel.sendRaw(frame(SignalType.AUTH, auth));
    }

    @Override
    public void onWebSocketMessage(String message) {
        // The split is at the first '=', so '=' inside the JSON is kept; "name=x=1" gives the type
        // "name" and the body "x=1", which then fails JSON parsing.
        int sepPos = message.indexOf('=');
        // sepPos > 0 rejects text with no '=' and text that starts with '='.
        SignalType type = sepPos > 0 ? SignalType.fromWireName(message.substring(0, sepPos)) : null;
        if (type == null) {
            Logging.w(TAG, "unknown signal: " + message);
            return;
        }
        JSONObject data;
        try {
            data = new JSONObject(message.substring(sepPos + 1));
        } catch (JSONException e) {
            Logging.e(TAG, "bad signal " + type.getWireName() + ": " + e.getMessage());
            return;
        }
        if (type == SignalType.AUTH_RES) {
            // A missing "code" reads as 0 and counts as accepted.
            int code = data.optInt("code");
            if (code == 0) {
                // The channel is marked authorized before onConnected, so the queued frames are
                // flushed before the callback runs.
                channel.onAuthorized();
                callback.onConnected();
            } else {
                callback.onDisconnected(new RtcError(code, data.optString("error")));
            }
        }
        // auth-res is dispatched too, whether accepted or rejected, so a listener registered for
        // it still gets it.
        core.onMessage(type, data);
    }

    @Override
    public void onWebSocketClose(int code, String reason) {
        // Pending requests are not cleared on close or error, so each of them still ends with its
        // own timeout.
        callback.onDisconnected(new RtcError(code, reason));
    }

    @Override
    public void onWebSocketError(String reason) {
        callback.onDisconnected(new RtcError(20100, reason));
    }
}
