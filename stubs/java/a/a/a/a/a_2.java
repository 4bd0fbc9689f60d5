// Stand-in for the WebSocket library the RTC signalling channel uses: the connection, over okhttp's
// WebSocket. Handler callbacks arrive on okhttp's threads.
package a.a.a.a;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class a_2 implements a.a.a.a.b.a_2 {
    private static final int CLOSE_NORMAL = 1000;
    private static final int CLOSE_ABNORMAL = 1006;
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private WebSocket webSocket;

    public a_2() {
    }

    @Override
    public synchronized void a(String url, final b_2 handler) throws a.a.a.a.a.a_2 {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new a.a.a.a.a.a_2("invalid WebSocket URL: " + url);
        }
        webSocket = CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                handler.d();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handler.d(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(CLOSE_NORMAL, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                handler.a(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                handler.a(CLOSE_ABNORMAL, String.valueOf(t.getMessage()));
            }
        });
    }

    @Override
    public synchronized void a(String text) {
        if (webSocket != null) {
            webSocket.send(text);
        }
    }

    @Override
    public synchronized void d() {
        if (webSocket != null) {
            webSocket.close(CLOSE_NORMAL, null);
        }
    }
}
