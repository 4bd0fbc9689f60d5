/*
 * Keeps one process-wide OkHttp WebSocket connection, reached through getInstance. open builds the
 * client, request and Handler, stores the callback and connects. The listener's onOpen stores the
 * socket, marks it connected, tells the callback and starts a 30-second heartbeat that sends a
 * Gson-serialized HeartBeatBean through sendMessage. onFailure clears state and schedules a
 * reconnect 10 seconds later on the handler, while a close from the server clears state without
 * reconnecting. close cancels pending reconnects, calls, the socket and the heartbeat.
 */
package com.fenrorio.cloudcourse.webrtc.socket;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.fenrorio.cloudcourse.webrtc.entity.websocket.HeartBeatBean;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class WebSocketManager {
    private OkHttpClient httpClient;
    private WebSocket webSocket;
    private Request request;

    private boolean connected = false;//是否已经连上连接
    /**
     * Listener events are forwarded here; close never clears it, so a later onFailure from the
     * cancelled socket still reaches it.
     */
    private WebSocketCallback callback;
    /**
     * Created by the first open and nulled by close; while it is null no reconnect can be
     * scheduled.
     */
    private Handler handler;

    //心跳定时器
    private Timer heartBeatTimer;
    /**
     * A TimerTask cannot be scheduled twice, so stopHeartBeat drops it along with the timer and
     * startHeartBeat builds fresh ones.
     */
    private HeartBeatTask heartBeatTask;

    /**
     * Holds the manager weakly and sends nothing once it is gone; sendMessage also returns false
     * while disconnected, so a tick after a drop sends nothing.
     */
    private static class HeartBeatTask extends TimerTask {

        private WeakReference<WebSocketManager> managerRef;
        private Gson gson = new Gson();
        public HeartBeatTask(WebSocketManager manager){
            managerRef = new WeakReference<>(manager);
        }
        @Override
        public void run() {
            // Everything is caught because an exception escaping run would end the Timer's thread
            // and stop all later beats.
            try {
                if(managerRef != null && managerRef.get() != null){
                    if(gson == null){
                        gson = new Gson();
                    }
                    HeartBeatBean heartBeatBean = new HeartBeatBean();
                    String heartBeat= gson.toJson(heartBeatBean);
                    Log.e("xgw","发送心跳："+heartBeat);
                    managerRef.get().sendMessage(heartBeat);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * The instance is built on the first getInstance call, and class initialization guarantees it
     * is built once.
     */
    private static class SingletonHolder {
        private static final WebSocketManager instance = new WebSocketManager();
    }

    private WebSocketManager() {

    }

    public static synchronized WebSocketManager getInstance(){
        return WebSocketManager.SingletonHolder.instance;
    }

    /**
     * Does nothing until open has built the client and request, and skips when already connected.
     * Otherwise it cancels the client's queued and running calls before starting a new socket with
     * a fresh listener; success or failure arrives later through onOpen or onFailure.
     */
    private void doConnect(){
        try {
            if(isConnected()){
                Log.e("xgw","已经连上，不用重复连接");
                return ;
            }
            if(httpClient != null && request != null){
                Log.e("xgw","开始连接...");
                httpClient.dispatcher().cancelAll();
                WebSocketEventListener eventListener = new WebSocketEventListener(this);
                // The returned socket is not kept; webSocket is set only in onOpen, so sendMessage
                // refuses to send until the handshake completes.
                httpClient.newWebSocket(request, eventListener);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most one pending reconnect by dropping every queued callback first. Does nothing
     * once close() has cleared the handler.
     */
    private void scheduleReconnect(){
        try {
            if(handler != null){
                Log.e("xgw","过十秒后重连...");
                //先清除准备重连的消息
                handler.removeCallbacksAndMessages(null);
                // Runs on the handler's looper thread; because the queue was cleared above, each
                // new failure restarts the 10-second wait.
                handler.postDelayed(() -> {
                    doConnect();
                },10000);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Both are needed: close clears the socket but leaves connected true, so the socket check is
     * what reports disconnected after close.
     */
    private boolean isConnected(){

        return webSocket != null && connected;
    }

    /**
     * Stopping first keeps a second onOpen from doubling the heartbeat. The first beat is sent at
     * once, then every 30 seconds, on the Timer's own background thread.
     */
    private void startHeartBeat(){
        try {
            stopHeartBeat();
            Log.e("xgw","schedule heart beat,task:"+heartBeatTask+",timer:"+heartBeatTimer);
            if(heartBeatTimer == null){
                heartBeatTimer = new Timer();
            }
            if(heartBeatTask == null){
                heartBeatTask = new HeartBeatTask(this);
            }
            heartBeatTimer.schedule(heartBeatTask,0,30*1000);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void stopHeartBeat(){
        try {
            if(heartBeatTimer != null){
                // A cancelled Timer cannot schedule again, so it is dropped and rebuilt on the
                // next start.
                heartBeatTimer.cancel();
                heartBeatTimer = null;
            }
            heartBeatTask = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Client and request are built only on the first call, so a later url is ignored. close()
     * never clears request. The callback is replaced on every call.
     */
    public void open(String url,WebSocketCallback callback){
        try {
            // Connect, read and write timeouts are 30 seconds each.
            if(httpClient == null){
                httpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .writeTimeout(30000L, TimeUnit.MILLISECONDS)
                        .readTimeout(30000L, TimeUnit.MILLISECONDS)
                        .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                        .build();
            }
            if(request == null){
                request = new Request.Builder()
                        .url(url)
                        .build();
            }

            // Handler() binds to the calling thread's looper, so open must run on a thread that
            // has one; otherwise the exception is caught here and neither the callback is stored
            // nor a connection started.
            if(handler == null){
                handler = new Handler();
            }
            this.callback = callback;
            doConnect();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns false when not connected or when sending throws; otherwise it returns OkHttp's send
     * result, which is false when the socket is closing or its outgoing queue is full.
     */
    public boolean sendMessage(String text){
        try {
            if(isConnected()){
                Log.e("xgw","sendMessage:"+text);
                return webSocket.send(text);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The handler is removed first, so a failure reported by the cancellations below schedules no
     * reconnect. The socket is cancelled rather than closed, so no close frame is sent.
     */
    public void close(){
        try {
            Log.e("xgw","close()");
            if(handler != null){
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if(httpClient != null){
                httpClient.dispatcher().cancelAll();
                httpClient = null;
            }
            if(webSocket != null){
                webSocket.cancel();
                webSocket = null;
            }
            stopHeartBeat();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Holds the manager weakly and checks it in every callback; doConnect makes a new instance for
     * each connection attempt.
     */
    private static class WebSocketEventListener extends WebSocketListener{

        private WeakReference<WebSocketManager> managerRef;

        public WebSocketEventListener(WebSocketManager manager){
            managerRef = new WeakReference<>(manager);
        }

        /**
         * Binary frames are ignored; only text reaches the callback.
         */
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            try {
                if(managerRef != null && managerRef.get() != null){
                    Log.e("xgw",text);
                    WebSocketManager manager = managerRef.get();
                    if(manager.callback != null){
                        manager.callback.onMessage(text);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            try {
                if(managerRef != null && managerRef.get() != null){
                    WebSocketManager manager = managerRef.get();
                    // Handled like a failed connect, but unlike onFailure it schedules no
                    // reconnect.
                    if(webSocket == null){
                        manager.stopHeartBeat();
                        manager.connected = false;
                        manager.webSocket = null;
                        manager.callback.onConnectFailed();
                    }else {
                        // The socket is stored and marked connected before the callback runs, so
                        // onConnected can already send through sendMessage.
                        manager.webSocket = webSocket;
                        manager.connected = true;
                        Log.i("xgw","connect success.");
                        if(manager.callback != null){
                            manager.callback.onConnected();
                        }
                        //开始发送心跳
                        manager.startHeartBeat();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            try {
                if(t != null){
                    Log.e("xgw","onFailure,exception:"+t.getMessage());
                }
                if(response != null){
                    Log.i("xgw","connect failed："+response.code());
                }
                if(managerRef != null && managerRef.get() != null){
                    WebSocketManager manager = managerRef.get();
                    // State is cleared before the reconnect is scheduled, so doConnect's
                    // already-connected check lets the retry go ahead.
                    manager.stopHeartBeat();
                    manager.connected = false;
                    manager.webSocket = null;
                    //重连
                    manager.scheduleReconnect();
                    // Reported after the retry is queued, so a close() made inside this callback
                    // still cancels that retry.
                    if(manager.callback != null){
                        manager.callback.onConnectFailed();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }


        }

        /**
         * Answers the close, then the same cleanup as onClosed: stops the heartbeat, clears state
         * and reports onClosed without reconnecting. onClosed then finds the socket cleared and
         * reports nothing more.
         */
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            try {
                Log.e("xgw","onClosing,code:"+code+",reason:"+reason);
                // 1000 is the WebSocket normal-closure status.
                webSocket.close(1000, null);
                if(managerRef != null && managerRef.get() != null){
                    WebSocketManager manager = managerRef.get();
                    manager.stopHeartBeat();
                    manager.connected = false;
                    manager.webSocket = null;
                    //断连后不重连
                    if(manager.callback != null){
                        manager.callback.onClosed();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }


        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            try {
                Log.e("xgw","onClosed,code:"+code+",reason:"+reason);
                // The identity check skips a socket that is no longer current, such as one
                // replaced by a newer connection, so it cannot clear the new socket's state.
                if(managerRef != null && managerRef.get() != null && managerRef.get().webSocket == webSocket){
                    WebSocketManager manager = managerRef.get();
                    manager.stopHeartBeat();
                    manager.connected = false;
                    manager.webSocket = null;
                    //断连后不重连
                    if(manager.callback != null){
                        manager.callback.onClosed();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
