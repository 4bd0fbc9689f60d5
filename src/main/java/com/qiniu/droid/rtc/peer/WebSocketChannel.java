/*
 * Wraps an Autobahn WebSocketConnection in a state machine with the states NEW, CONNECTED,
 * AUTHORIZED, CLOSED and ERROR, and reports to a SocketObserver. connect, send, disconnect and
 * disconnectNow must run on the handler's looper thread, because checkThread throws otherwise.
 * onOpen, onMessage and reportError post their state checks and observer calls to that handler.
 * Messages sent before authorization are queued and then flushed by onAuthorized. onClose and
 * disconnect coordinate through lock and the closed flag, so disconnect can wait briefly for the
 * close event.
 */
package com.qiniu.droid.rtc.peer;

import io.crossbar.autobahn.websocket.WebSocketConnection;
import io.crossbar.autobahn.websocket.WebSocketConnectionHandler;
import io.crossbar.autobahn.websocket.exceptions.WebSocketException;
import io.crossbar.autobahn.websocket.interfaces.IWebSocket;

import android.os.Handler;

import java.util.LinkedList;

import org.webrtc.Logging;

public class WebSocketChannel extends WebSocketConnectionHandler {
    private String url;
    private SocketObserver events;
    private IWebSocket socket;
    /**
     * Guards closed, and is the monitor that disconnect waits on and onClose notifies.
     */
    private final Object lock = new Object();
    private final Handler handler;
    private boolean closed;
    /**
     * Filled by send while NEW or CONNECTED, and drained in insertion order by onAuthorized.
     */
    private final LinkedList<String> pendingMessages;
    private ConnectionState state;

    public WebSocketChannel(Handler handler, SocketObserver events) {
        this.handler = handler;
        this.events = events;
        socket = new WebSocketConnection();
        pendingMessages = new LinkedList<>();
        state = ConnectionState.NEW;
    }

    private void reportError(final String reason) {
        Logging.e("WebSocketChannel", reason);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the handler thread, so repeated errors reach the observer once until
                // the state leaves ERROR.
                if (state != ConnectionState.ERROR) {
                    state = ConnectionState.ERROR;
                    events.onWebSocketError(reason);
                }
            }
        });
    }

    private void checkThread() {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("WebSocket method is not called on valid thread");
        }
    }

    public ConnectionState getState() {
        return state;
    }

    @Override
    public void onClose(final int code, final String reason) {
        Logging.d("WebSocketChannel",
                "WebSocket connection closed. Code: " + code + ". Reason: " + reason + ". State: " + state);
        // Only the first close event after each connect gets past here; connect resets closed to
        // false. The notify wakes a disconnect that is waiting.
        synchronized (lock) {
            if (closed) {
                Logging.d("WebSocketChannel", "WebSocket connection has closed, so discarded it");
                return;
            }
            closed = true;
            lock.notify();
        }
        state = ConnectionState.CLOSED;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                events.onWebSocketClose(code, reason);
            }
        });
    }

    public void connect(String url) {
        checkThread();
        // Only NEW or CLOSED may connect. A channel in ERROR, CONNECTED or AUTHORIZED logs and
        // ignores the call.
        if (state != ConnectionState.NEW && state != ConnectionState.CLOSED) {
            Logging.e("WebSocketChannel", "WebSocket is already connected.");
        } else {
            this.url = url;
            synchronized (lock) {
                // Reset before connecting, so the next onClose is not discarded as a repeat.
                closed = false;
            }
            Logging.d("WebSocketChannel", "Connecting WebSocket");
            try {
                this.socket.connect(this.url, this);
            } catch (WebSocketException ex) {
                reportError("WebSocket connection error: " + ex.getMessage());
            }
        }
    }

    public void disconnect(String lastMessage, boolean bySignal) {
        checkThread();
        Logging.i("WebSocketChannel", "Disconnect WebSocket. State: " + state);
        // While AUTHORIZED, send sends the message directly. Dropping to CONNECTED afterwards
        // lets the close branch below run.
        if (state == ConnectionState.AUTHORIZED) {
            // Send the last message while still authorized
            send(lastMessage);
            state = ConnectionState.CONNECTED;
        }
        // From NEW or CLOSED nothing is sent; only the log lines run.
        if (state == ConnectionState.CONNECTED || state == ConnectionState.ERROR) {
            socket.sendClose();
            state = ConnectionState.CLOSED;
            // Wait once, up to 500 ms, for the close event; an interrupted wait is retried.
            if (bySignal) {
                synchronized (lock) {
                    while (!closed) {
                        try {
                            lock.wait(500);
                        } catch (InterruptedException e) {
                            Logging.e("WebSocketChannel", "Wait error: " + e.toString());
                            continue;
                        }
                        break;
                    }
                }
            }
        }
        Logging.i("WebSocketChannel", "Disconnecting WebSocket done.");
    }

    public void onAuthorized() {
        // Sets AUTHORIZED before flushing, so messages sent after this bypass the queue. sendRaw
        // writes the queued messages straight to the socket.
        state = ConnectionState.AUTHORIZED;
        // Send any previously accumulated messages.
        for (String sendMessage : pendingMessages) {
            sendRaw(sendMessage);
        }
        pendingMessages.clear();
    }

    public void send(String message) {
        checkThread();
        // Queued messages survive until onAuthorized. Messages sent in ERROR or CLOSED are dropped
        // for good.
        switch (state) {
            case NEW:
            case CONNECTED:
                // Store outgoing messages and send them after websocket client is authorized.
                pendingMessages.add(message);
                return;
            case ERROR:
            case CLOSED:
                Logging.e("WebSocketChannel", "WebSocket send() in error or closed. state : " + state);
                return;
            case AUTHORIZED:
                sendRaw(message);
                return;
            default:
                return;
        }
    }

    public void disconnectNow() {
        checkThread();
        Logging.i("WebSocketChannel", "Disconnect WebSocket. State: " + state);
        // Like disconnect, but it sends no last message, leaves AUTHORIZED untouched and does not
        // wait for the close event.
        if (state == ConnectionState.CONNECTED || state == ConnectionState.ERROR) {
            socket.sendClose();
            state = ConnectionState.CLOSED;
        }
        Logging.i("WebSocketChannel", "Disconnecting WebSocket done.");
    }

    /**
     * Skips the thread check, the state check and the queue.
     */
    public void sendRaw(String message) {
        socket.sendMessage(message);
    }

    @Override
    public void onOpen() {
        Logging.d("WebSocketChannel", "WebSocket connection opened");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The state is set on the handler thread before the observer hears of the open, so
                // a send made from onWebSocketOpen is queued.
                state = ConnectionState.CONNECTED;
                events.onWebSocketOpen();
            }
        });
    }

    @Override
    public void onMessage(final String message) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Messages that arrive before the posted open runs, or after close or error, are
                // dropped.
                if (state == ConnectionState.CONNECTED || state == ConnectionState.AUTHORIZED) {
                    events.onWebSocketMessage(message);
                }
            }
        });
    }

    public enum ConnectionState {
        NEW, CONNECTED, AUTHORIZED, CLOSED, ERROR
    }
}
