package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class RtcServiceTest {
    private static final String PUB_OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendonly\r\na=msid:local local-a\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendonly\r\na=msid:local local-v\r\n";
    private static final String SUB_OFFER = "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=recvonly\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=recvonly\r\n";

    private final OkHttpClient client = new OkHttpClient();
    private final String room = "rtc-test-" + System.nanoTime();

    @Test
    public void publishSubscribeMuteAndLeaveInOneRoom() throws Exception {
        Servers.ensureStarted();
        String lecturer = "lecturer_camera_1";
        String garden = "gardenuser_camera_2";
        try (Response refused = client.newCall(new Request.Builder().url(authUrl(lecturer,
                RoomTokens.sign(RoomTokens.APP_ID, room, garden))).build()).execute()) {
            assertEquals(401, refused.code());
        }

        BlockingQueue<String> a = new LinkedBlockingQueue<>();
        WebSocket socketA = join(lecturer, a);
        assertEquals(1, next(a, "auth-res").getAsJsonArray("players").size());
        BlockingQueue<String> b = new LinkedBlockingQueue<>();
        WebSocket socketB = join(garden, b);
        assertEquals(2, next(b, "auth-res").getAsJsonArray("players").size());
        assertEquals(garden, next(a, "on-player-in").get("playerid").getAsString());

        socketA.send("pub={\"enable-audio\":true,\"enable-video\":true}");
        String streamId = next(a, "pub-res").get("streamid").getAsString();
        socketA.send("webrtc-offer={\"streamid\":\"" + streamId + "\",\"sdp\":" + quote(PUB_OFFER) + "}");
        JsonObject answer = next(a, "webrtc-answer");
        assertEquals("", answer.get("connid").getAsString());
        assertTrue(answer.get("sdp").getAsString().contains("a=mid:1\r\na=recvonly\r\n"));
        next(a, "webrtc-candidate");
        assertTrue(next(a, "webrtc-icestate").get("connected").getAsBoolean());

        JsonObject added = next(b, "on-add-stream");
        assertEquals(streamId, added.get("streamid").getAsString());
        assertEquals(lecturer, added.get("playerid").getAsString());
        socketB.send("sub={\"streamid\":\"" + streamId + "\"}");
        String connId = next(b, "sub-res").get("connid").getAsString();
        socketB.send("webrtc-offer={\"streamid\":\"" + streamId + "\",\"connid\":\"" + connId + "\",\"sdp\":"
                + quote(SUB_OFFER) + "}");
        assertTrue(next(b, "webrtc-answer").get("sdp").getAsString()
                .contains("a=sendonly\r\na=msid:" + streamId + " " + streamId + "-video\r\n"));
        next(b, "webrtc-candidate");
        assertEquals(connId, next(b, "webrtc-icestate").get("connid").getAsString());

        socketA.send("mute-stream={\"playerid\":\"" + lecturer + "\",\"streamid\":\"" + streamId
                + "\",\"mute-audio\":true,\"mute-video\":false}");
        assertTrue(next(b, "mute-stream").get("mute-audio").getAsBoolean());

        socketA.send("disconnect={\"code\":0,\"error\":\"0\"}");
        assertEquals(streamId, next(b, "on-remove-stream").get("streamid").getAsString());
        assertEquals(lecturer, next(b, "on-player-out").get("playerid").getAsString());
        socketB.close(1000, null);
    }

    private String authUrl(String userId, String roomToken) {
        return "https://rtc.videoclass.example/v3/apps/" + RoomTokens.APP_ID + "/rooms/" + room + "/auth?user="
                + userId + "&token=" + roomToken;
    }

    private WebSocket join(String userId, final BlockingQueue<String> received) throws Exception {
        String accessToken;
        try (Response response = client.newCall(new Request.Builder()
                .url(authUrl(userId, RoomTokens.sign(RoomTokens.APP_ID, room, userId))).build()).execute()) {
            accessToken = JsonParser.parseString(response.body().string()).getAsJsonObject()
                    .get("accessToken").getAsString();
        }
        String claims = new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8);
        String signalingUrl = JsonParser.parseString(claims).getAsJsonObject().get("signalingurl").getAsString();
        WebSocket socket = client.newWebSocket(new Request.Builder().url(signalingUrl).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        received.add(text);
                    }
                });
        socket.send("auth={\"token\":\"" + accessToken + "\",\"playerdata\":\"" + userId + "\"}");
        return socket;
    }

    private static String quote(String text) {
        return new com.google.gson.JsonPrimitive(text).toString();
    }

    private static JsonObject next(BlockingQueue<String> received, String type) throws InterruptedException {
        String text = String.valueOf(received.poll(10, TimeUnit.SECONDS));
        assertEquals(type, text.substring(0, Math.max(0, text.indexOf('='))));
        return JsonParser.parseString(text.substring(text.indexOf('=') + 1)).getAsJsonObject();
    }
}
