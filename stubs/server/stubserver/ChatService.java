// Stand-in for the chat server (wss://live.example/chatroom/chat): rooms keyed by roomId. "intoRoom"
// joins a room (pushUserList to the joiner, pushUserLogin to the others), "heartBeat" is accepted,
// "sendMessage" {"message"} from a room member goes to the whole room as pushMessage, and a member whose
// socket closes is announced to the others with pushUserLogout.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class ChatService extends Dispatcher {
    private final Map<String, Map<WebSocket, JsonObject>> rooms = new HashMap<>();
    private final Map<WebSocket, String> roomOf = new HashMap<>();

    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handle(webSocket, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            leave(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            leave(webSocket);
        }
    };

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!request.getPath().startsWith("/chatroom/chat")) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().withWebSocketUpgrade(listener);
    }

    private synchronized void handle(WebSocket webSocket, String text) {
        String action;
        JsonObject data;
        try {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            action = message.get("action").getAsString();
            data = message.getAsJsonObject("data");
        } catch (RuntimeException e) {
            System.out.println("[chat] ignored malformed message: " + text);
            return;
        }
        switch (action) {
            case "heartBeat":
                return;
            case "intoRoom":
                join(webSocket, data);
                return;
            case "sendMessage":
                String roomId = roomOf.get(webSocket);
                if (roomId == null) {
                    System.out.println("[chat] message from a client in no room ignored");
                    return;
                }
                JsonObject out = rooms.get(roomId).get(webSocket).deepCopy();
                out.add("message", data.get("message"));
                System.out.println("[chat] room " + roomId + " message from " + out.get("userId"));
                for (WebSocket member : rooms.get(roomId).keySet()) {
                    send(member, "pushMessage", out);
                }
                return;
            default:
                System.out.println("[chat] ignored action " + action);
        }
    }

    private void join(WebSocket webSocket, JsonObject data) {
        leave(webSocket);
        String roomId = data.get("roomId").getAsString();
        JsonObject user = new JsonObject();
        user.add("userId", data.get("userId"));
        user.add("nickname", data.get("nickname"));
        user.add("avatar", data.get("avatar"));
        Map<WebSocket, JsonObject> room = rooms.get(roomId);
        if (room == null) {
            room = new LinkedHashMap<>();
            rooms.put(roomId, room);
        }
        for (WebSocket member : room.keySet()) {
            send(member, "pushUserLogin", user);
        }
        room.put(webSocket, user);
        roomOf.put(webSocket, roomId);
        JsonArray userList = new JsonArray();
        for (JsonObject member : room.values()) {
            userList.add(member);
        }
        JsonObject list = new JsonObject();
        list.add("userList", userList);
        send(webSocket, "pushUserList", list);
        System.out.println("[chat] room " + roomId + " joined by " + user.get("userId") + " (" + room.size() + " in room)");
    }

    private synchronized void leave(WebSocket webSocket) {
        String roomId = roomOf.remove(webSocket);
        if (roomId == null) {
            return;
        }
        Map<WebSocket, JsonObject> room = rooms.get(roomId);
        JsonObject user = room.remove(webSocket);
        for (WebSocket member : room.keySet()) {
            send(member, "pushUserLogout", user);
        }
        if (room.isEmpty()) {
            rooms.remove(roomId);
        }
        System.out.println("[chat] room " + roomId + " left by " + user.get("userId"));
    }

    private static void send(WebSocket webSocket, String action, JsonObject data) {
        JsonObject message = new JsonObject();
        message.addProperty("action", action);
        message.add("data", data);
        webSocket.send(message.toString());
    }
}
