/*
 * Routes incoming signaling messages either to the callback of a pending request or to the
 * listeners registered for the message's SignalType. scheduleRequest files each request under its
 * rpcid and posts a TimeoutTask to a dedicated HandlerThread. A reply that carries that rpcid
 * cancels the task, and its callback gets an RtcError built from the reply's code and error
 * fields. A task that expires reports error 20102 instead and removes itself. Types listed in
 * mockTimeoutTypes are dropped on arrival, so requests of those types run to timeout.
 */
package com.qiniu.droid.rtc.signal;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.core.RtcError;
import com.qiniu.droid.rtc.util.IdGenerator;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.Logging;

class SignalDispatcher {

    private static final String TAG = "RTCSignalClient-MP";

    private class TimeoutTask implements Runnable {

        private SignalType type;

        private ResponseCallback callback;

        private String rpcId;

        private JSONObject request;

        /**
         * If the request has no rpcid, one is generated and written into the request object
         * itself, so the id sent matches the key in pendingRequests.
         */
        TimeoutTask(SignalType type, JSONObject data, ResponseCallback callback) {
            rpcId = data.optString("rpcid");
            this.type = type;
            request = data;
            this.callback = callback;
            if (TextUtils.isEmpty(rpcId)) {
                rpcId = "android-" + IdGenerator.generateId();
                JsonUtils.put(request, "rpcid", rpcId);
            }

        }

        SignalType getType() {
            return type;
        }

        String getRpcId() {
            return rpcId;
        }

        @Override
        public void run() {
            String errorMessage = "signal " + type.getWireName() + " timeout";
            Logging.d(TAG, errorMessage);
            RtcError err = new RtcError(20102, errorMessage);
            if (callback != null) {
                callback.onResponse(type, err, null);
            }
            // Removing itself means a reply that arrives late is no longer matched here and falls
            // through to the listeners.
            pendingRequests.remove(rpcId);
        }
    }

    private Map<String, TimeoutTask> pendingRequests = new HashMap<>();

    private Map<SignalType, ListenerSet> listenersByType = new HashMap<>();

    private Handler handler;

    private Set<SignalType> mockTimeoutTypes;

    private final SignalCallback callback;

    void clearPendingRequests() {
        TimeoutTask task;
        Logging.d(TAG, "clearTimeoutChecker()");
        // Cancels each posted timeout; the cancelled callbacks are never invoked.
        for (String rpcId : pendingRequests.keySet()) {
            task = pendingRequests.get(rpcId);
            handler.removeCallbacks(task);
        }
        pendingRequests.clear();
    }

    void removeListener(EventListener listener) {
        for (ListenerSet set : listenersByType.values()) {
            set.remove(listener);
        }
    }

    void onMessage(SignalType signalType, JSONObject data) {
        String rpcId = data.optString("rpcid");
        // Checked before rpcid matching, so even replies to pending requests of these types are
        // ignored.
        if (mockTimeoutTypes.contains(signalType)) {
            Logging.w(TAG, "skip for timeOutMock test. only happen in unit test.");
            return;
        }
        // A matching pending request takes priority over listeners. An rpcid that is not pending
        // falls through to the listeners.
        if (!TextUtils.isEmpty(rpcId) && pendingRequests.containsKey(rpcId)) {
            TimeoutTask task = pendingRequests.get(rpcId);
            handler.removeCallbacks(task);
            pendingRequests.remove(rpcId);
            // optInt yields 0 when code is absent, so the callback always receives an RtcError
            // object, with code 0 when none was sent.
            int errorCode = data.optInt("code");
            String errorDesc = data.optString("error");
            RtcError err = new RtcError(errorCode, errorDesc);
            task.callback.onResponse(task.getType(), err, data);
        } else if (listenersByType.containsKey(signalType)) {
            // response or signal from remote
            for (EventListener listener : listenersByType.get(signalType)) {
                listener.onTransportEvent(signalType, data);
            }
        } else
            // no handler, ignore it.
        {
            Logging.w(TAG, "no message handler.");
        }
    }

    /**
     * The timeout is measured from this call on the dispatcher's own thread.
     */
    void scheduleRequest(SignalType type, JSONObject request, ResponseCallback callback, long timeOutMs) {
        TimeoutTask timeoutTask = new TimeoutTask(type, request, callback);
        pendingRequests.put(timeoutTask.getRpcId(), timeoutTask);
        handler.postDelayed(timeoutTask, timeOutMs);
    }

    /**
     * Listener sets are created on first use per type; adding the same listener twice has no
     * effect.
     */
    void addListener(Set<SignalType> types, EventListener listener) {
        for (SignalType type : types) {
            ListenerSet listenerSet = listenersByType.get(type);
            if (listenerSet == null) {
                listenerSet = new ListenerSet();
                listenersByType.put(type, listenerSet);
            }
            listenerSet.add(listener);
        }
    }

    SignalDispatcher(SignalCallback callback, Set<SignalType> mockTimeoutTypes) {
        // Each dispatcher starts its own looper thread, which stays alive until stopLooper.
        HandlerThread handlerThread = new HandlerThread("RTCSignalClient-MP");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.callback = callback;
        this.mockTimeoutTypes = mockTimeoutTypes;
    }

    void stopLooper() {
        handler.getLooper().quit();
    }

    private static class ListenerSet extends HashSet<EventListener> {}
}
