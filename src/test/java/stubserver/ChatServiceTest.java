/*
 * Checks the chat room WebSocket protocol: JSON messages with an action and a data object. A
 * client joins by sending heartBeat then intoRoom. The server sends pushUserList to the joiner and
 * pushUserLogin to members already present. It sends pushMessage to every member, the sender
 * included, and pushUserLogout when a socket closes. Messages are checked strictly in arrival
 * order.
 */
package stubserver;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ChatServiceTest {
    private final OkHttpClient client = new OkHttpClient();
    /**
     * A fresh room id per run keeps members from earlier runs out of the user list.
     */
    private final String roomId = "test-" + System.nanoTime();

    @Test
    public void roomMembersSeeJoinMessageAndLeave() throws Exception {
        Servers.ensureStarted();
        BlockingQueue<String> a = new LinkedBlockingQueue<>();
        WebSocket socketA = join("1", a);
        // The first member's list holds only itself.
        assertEquals("1", next(a, "pushUserList").getAsJsonArray("userList").get(0).getAsJsonObject()
                .get("userId").getAsString());

        BlockingQueue<String> b = new LinkedBlockingQueue<>();
        WebSocket socketB = join("2", b);
        // The second joiner sees both members, and the first is told of the login.
        assertEquals(2, next(b, "pushUserList").getAsJsonArray("userList").size());
        assertEquals("2", next(a, "pushUserLogin").get("userId").getAsString());

        socketA.send("{\"action\":\"sendMessage\",\"data\":{\"message\":\"hello\"}}");
        JsonObject message = next(b, "pushMessage");
        assertEquals("1", message.get("userId").getAsString());
        assertEquals("hello", message.get("message").getAsString());
        // The sender gets its own message back too.
        assertEquals("hello", next(a, "pushMessage").get("message").getAsString());

        // Close code 1000 is a normal closure; it must produce pushUserLogout for the remaining
        // member.
        socketB.close(1000, null);
        assertEquals("2", next(a, "pushUserLogout").get("userId").getAsString());
        socketA.close(1000, null);
    }

    private WebSocket join(String userId, final BlockingQueue<String> received) {
        WebSocket socket = client.newWebSocket(new Request.Builder().url("wss://live.example/chatroom/chat").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        received.add(text);
                    }
                });
        socket.send("{\"action\":\"heartBeat\",\"data\":{\"ok\":\"ok\"}}");
        socket.send("{\"action\":\"intoRoom\",\"data\":{\"avatar\":\"a.png\",\"nickname\":\"user" + userId
                + "\",\"userId\":\"" + userId + "\",\"roomId\":\"" + roomId + "\"}}");
        return socket;
    }

    /**
     * Takes the very next message and requires its action. After 10 s with nothing, text is null,
     * String.valueOf turns it into "null", and Gson's getAsJsonObject then throws
     * IllegalStateException.
     */
    private static JsonObject next(BlockingQueue<String> received, String action) throws InterruptedException {
        String text = received.poll(10, TimeUnit.SECONDS);
        JsonObject json = JsonParser.parseString(String.valueOf(text)).getAsJsonObject();
        assertEquals(action, json.get("action").getAsString());
        return json.getAsJsonObject("data");
    }
}
