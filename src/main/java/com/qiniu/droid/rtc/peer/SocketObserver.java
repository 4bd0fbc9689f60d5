package com.qiniu.droid.rtc.peer;

/**
 * Events of a WebSocketChannel, delivered on the channel's handler thread.
 */
public interface SocketObserver {
    void onWebSocketOpen();

    void onWebSocketMessage(String message);

    void onWebSocketClose(int code, String reason);

    void onWebSocketError(String description);
}
