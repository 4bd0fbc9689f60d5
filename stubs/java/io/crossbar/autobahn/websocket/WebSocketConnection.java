// Stand-in for the Autobahn WebSocket library (not served) the RTC signalling channel uses: the connection, over okhttp's
// WebSocket. Handler callbacks arrive on okhttp's threads.
package io.crossbar.autobahn.websocket;

import io.crossbar.autobahn.websocket.exceptions.WebSocketException;
import io.crossbar.autobahn.websocket.interfaces.IWebSocket;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketConnection implements IWebSocket {
    private static final int CLOSE_NORMAL = 1000;
    private static final int CLOSE_ABNORMAL = 1006;
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private WebSocket webSocket;

    public WebSocketConnection() {
    }

    @Override
    public synchronized void connect(String url, final WebSocketConnectionHandler handler) throws WebSocketException {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new WebSocketException("invalid WebSocket URL: " + url);
        }
        // A second connect replaces the socket and leaves the first one open, whereas Autobahn's
        // connect throws WebSocketException while it is already connected.
        webSocket = CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                handler.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handler.onMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(CLOSE_NORMAL, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // The handler gets raw WebSocket codes (1000, the peer's code or 1006), not
                // Autobahn's own CLOSE_ codes.
                handler.onClose(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                handler.onClose(CLOSE_ABNORMAL, String.valueOf(t.getMessage()));
            }
        });
    }

    @Override
    public synchronized void sendMessage(String text) {
        if (webSocket != null) {
            webSocket.send(text);
        }
    }

    @Override
    public synchronized void sendClose() {
        if (webSocket != null) {
            webSocket.close(CLOSE_NORMAL, null);
        }
    }
}
