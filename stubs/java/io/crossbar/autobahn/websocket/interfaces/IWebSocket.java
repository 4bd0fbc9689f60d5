// Stand-in for the Autobahn WebSocket library (not served) the RTC signalling channel uses: the connection.
package io.crossbar.autobahn.websocket.interfaces;

import io.crossbar.autobahn.websocket.WebSocketConnectionHandler;
import io.crossbar.autobahn.websocket.exceptions.WebSocketException;

public interface IWebSocket {
    /** Opens a WebSocket to url; events go to handler. */
    void connect(String url, WebSocketConnectionHandler handler) throws WebSocketException;

    /** Sends a text message. */
    void sendMessage(String text);

    /** Closes the connection. */
    void sendClose();
}
