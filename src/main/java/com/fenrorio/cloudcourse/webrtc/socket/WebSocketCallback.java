/*
 * Receives WebSocketManager's events: connection opened, text received, connect failure, close.
 */
package com.fenrorio.cloudcourse.webrtc.socket;

public interface WebSocketCallback {
    void onConnected();
    void onMessage(String message);
    void onConnectFailed();
    void onClosed();
}
