// Stand-in for the Autobahn WebSocket library (not served) the RTC signalling channel extends: the connection handler.
// The client (WebSocketConnection) calls onOpen() when the socket opens, onMessage(text) for each text
// message and onClose(code, reason) once when it closes or fails.
package io.crossbar.autobahn.websocket;

public class WebSocketConnectionHandler {
    public WebSocketConnectionHandler() {
    }

    public void onOpen() {
    }

    public void onClose(int code, String reason) {
    }

    public void onMessage(String text) {
    }
}
