// Stand-in for the WebSocket library the RTC signalling channel uses: the connect failure.
package a.a.a.a.a;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
