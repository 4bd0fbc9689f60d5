// Stand-in for the WebSocket library the RTC signalling channel uses: the connection.
package a.a.a.a.b;

import a.a.a.a.b_2;

public interface a_2 {
    /** Opens a WebSocket to url; events go to handler. */
    void a(String url, b_2 handler) throws a.a.a.a.a.a_2;

    /** Sends a text message. */
    void a(String text);

    /** Closes the connection. */
    void d();
}
