// Stand-in for the WebSocket library the RTC signalling channel extends: the connection handler.
// The client (a_2) calls d() when the socket opens, d(text) for each text message and a(code, reason)
// once when it closes or fails.
package a.a.a.a;

public class b_2 {
    public b_2() {
    }

    public void d() {
    }

    public void a(int code, String reason) {
    }

    public void d(String text) {
    }
}
