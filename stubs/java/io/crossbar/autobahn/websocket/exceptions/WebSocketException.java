// Stand-in for the Autobahn WebSocket library (not served) the RTC signalling channel uses: the connect failure.
package io.crossbar.autobahn.websocket.exceptions;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
