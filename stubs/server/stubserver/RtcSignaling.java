// Stand-in for the RTC service's signalling WebSocket at wss://rtc.videoclass.example/signaling
// (replaces the vendor's room server), frames "<type>=<json>" as rtc.md 4.2. Rooms hold players and
// their streams. auth (access token from RtcService) -> auth-res with the room's live streams, its
// players and a fresh reconntoken (plus my-pubs/my-subs when the reconntoken of the player's last
// session is given); pub -> pub-res with a stream id; sub -> sub-res with a connection id; each
// webrtc-offer -> webrtc-answer made from the offer (recvonly to a publisher, sendonly with the
// stream's msid "<streamid> <streamid>-audio|video" to a subscriber), one host webrtc-candidate and
// webrtc-icestate connected:true; a publisher's first answer makes the stream live and tells the
// others on-add-stream. unpub/unsub/mute-stream/control kickplayer/disconnect/ping as rtc.md says;
// a player who leaves (disconnect, kick or a closed socket) is announced with on-remove-stream for
// its stream and on-player-out. Error codes sent: 10001 bad access token, 10011 no such
// stream/connection, 10021 no such player, 10022 unknown control command. No media flows.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class RtcSignaling {
    /**
     * One fixed loopback host candidate is sent for every connection, whereas a real media server
     * sends candidates for the addresses where it actually takes in media.
     */
    private static final String CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static class Room {
        final String key;
        final Map<String, Player> players = new LinkedHashMap<>();
        final Map<String, Stream> streams = new LinkedHashMap<>();

        Room(String key) {
            this.key = key;
        }
    }

    private static class Player {
        final String id;
        final Room room;
        WebSocket socket;
        int reconnToken;
        Stream stream;
        final Map<String, String> subs = new LinkedHashMap<>();

        Player(String id, Room room) {
            this.id = id;
            this.room = room;
        }
    }

    private static class Stream {
        final String id;
        final Player owner;
        boolean audio;
        boolean video;
        boolean muteAudio;
        boolean muteVideo;
        boolean live;

        Stream(String id, Player owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<WebSocket, Player> bySocket = new HashMap<>();
    /** Players whose socket closed, by their last reconntoken, for a resumed auth. */
    private final Map<Integer, Player> departed = new HashMap<>();

    final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handle(webSocket, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closed(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(webSocket);
        }
    };

    private synchronized void handle(WebSocket socket, String text) {
        int separator = text.indexOf('=');
        JsonObject data;
        try {
            data = JsonParser.parseString(text.substring(separator + 1)).getAsJsonObject();
        } catch (RuntimeException e) {
            data = null;
        }
        if (separator <= 0 || data == null) {
            System.out.println("[rtc] ignored malformed message: " + text);
            return;
        }
        String type = text.substring(0, separator);
        if (type.equals("auth")) {
            auth(socket, data);
            return;
        }
        Player player = bySocket.get(socket);
        if (player == null) {
            System.out.println("[rtc] " + type + " before auth ignored");
            return;
        }
        switch (type) {
            case "ping":
                send(socket, "pong", new JsonObject());
                return;
            case "pong":
            case "webrtc-candidate":
                // Nothing flows between the peers, so the client's candidates are not needed.
                return;
            case "pub":
                publish(player, data);
                return;
            case "webrtc-offer":
                answer(player, data);
                return;
            case "sub":
                subscribe(player, data);
                return;
            case "unpub":
                unpublish(player, data);
                return;
            case "unsub":
                String streamId = string(data, "streamid");
                player.subs.remove(streamId);
                send(socket, "unsub-res", json("streamid", streamId, "connid", string(data, "connid")));
                System.out.println("[rtc] " + player.id + " unsubscribed from stream " + streamId);
                return;
            case "mute-stream":
                mute(player, data);
                return;
            case "control":
                control(player, data);
                return;
            case "disconnect":
                leave(player, "disconnected");
                socket.close(1000, null);
                return;
            default:
                System.out.println("[rtc] ignored " + type + " from " + player.id);
        }
    }

    private void auth(WebSocket socket, JsonObject data) {
        JsonObject claims = RtcService.verifyAccessToken(string(data, "token"));
        if (claims == null) {
            System.out.println("[rtc] auth refused: invalid access token");
            send(socket, "auth-res", error(10001, "invalid access token"));
            return;
        }
        String userId = claims.get("userId").getAsString();
        String key = claims.get("appId").getAsString() + "/" + claims.get("roomName").getAsString();
        Room room = rooms.get(key);
        if (room == null) {
            room = new Room(key);
            rooms.put(key, room);
        }
        Player player = room.players.get(userId);
        int token = data.has("reconntoken") ? data.get("reconntoken").getAsInt() : 0;
        Player prior = player != null && player.reconnToken == token ? player : departed.remove(token);
        if (prior != null && (!prior.id.equals(userId) || prior.room != room)) {
            prior = null;
        }
        if (player != null) {
            // The same user on a new socket: the old socket is dropped, the player stays.
            bySocket.remove(player.socket);
            if (player.socket != null) {
                player.socket.close(1000, "replaced by a new connection");
            }
        } else {
            player = new Player(userId, room);
            for (Player other : room.players.values()) {
                send(other.socket, "on-player-in", json("playerid", userId));
            }
            room.players.put(userId, player);
        }
        player.socket = socket;
        player.reconnToken = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
        bySocket.put(socket, player);

        JsonObject res = new JsonObject();
        JsonArray streams = new JsonArray();
        for (Stream stream : room.streams.values()) {
            if (stream.live) {
                streams.add(streamJson(stream));
            }
        }
        res.add("streams", streams);
        JsonArray players = new JsonArray();
        for (String id : room.players.keySet()) {
            players.add(json("playerid", id));
        }
        res.add("players", players);
        if (prior != null) {
            JsonArray pubs = new JsonArray();
            if (prior.stream != null) {
                pubs.add(streamJson(prior.stream));
            }
            res.add("my-pubs", pubs);
            JsonArray subs = new JsonArray();
            for (Map.Entry<String, String> sub : prior.subs.entrySet()) {
                if (room.streams.containsKey(sub.getKey())) {
                    subs.add(json("streamid", sub.getKey(), "connid", sub.getValue()));
                }
            }
            res.add("my-subs", subs);
        }
        res.addProperty("reconntoken", player.reconnToken);
        send(socket, "auth-res", res);
        System.out.println("[rtc] " + userId + " joined room " + key + (prior != null ? " (resumed)" : "")
                + ", " + room.players.size() + " in room");
    }

    private void publish(Player player, JsonObject data) {
        Room room = player.room;
        String wanted = string(data, "streamid");
        Stream stream = player.stream;
        if (stream == null || (wanted != null && !wanted.equals(stream.id))) {
            if (stream != null) {
                removeStream(stream);
            }
            String id = wanted != null && !room.streams.containsKey(wanted) ? wanted : newId(9);
            stream = new Stream(id, player);
            room.streams.put(id, stream);
            player.stream = stream;
        }
        stream.audio = !data.has("enable-audio") || data.get("enable-audio").getAsBoolean();
        stream.video = !data.has("enable-video") || data.get("enable-video").getAsBoolean();
        send(player.socket, "pub-res", json("streamid", stream.id));
        System.out.println("[rtc] " + player.id + " publishes stream " + stream.id + " (audio " + stream.audio
                + ", video " + stream.video + ")");
    }

    private void answer(Player player, JsonObject data) {
        String streamId = string(data, "streamid");
        String connId = data.has("connid") ? string(data, "connid") : "";
        Stream stream = player.room.streams.get(streamId);
        boolean publisher = connId.isEmpty();
        if (stream == null || (publisher ? stream.owner != player : !connId.equals(player.subs.get(streamId)))) {
            JsonObject error = error(10011, "no such stream or connection");
            error.addProperty("streamid", streamId);
            error.addProperty("connid", connId);
            send(player.socket, "webrtc-answer", error);
            System.out.println("[rtc] offer from " + player.id + " for unknown stream " + streamId + "/" + connId);
            return;
        }
        JsonObject answer = json("streamid", streamId, "connid", connId);
        answer.addProperty("sdp", answerSdp(string(data, "sdp"), stream, !publisher));
        send(player.socket, "webrtc-answer", answer);
        JsonObject candidate = new JsonObject();
        candidate.addProperty("sdpMLineIndex", 0);
        candidate.addProperty("sdpMid", "0");
        candidate.addProperty("candidate", CANDIDATE);
        send(player.socket, "webrtc-candidate", json("streamid", streamId, "connid", connId,
                "candidate", candidate.toString()));
        // The state is reported as connected right after the answer, without any connectivity
        // check having run, whereas in WebRTC the ICE state reaches connected only after a check
        // between the two peers succeeds.
        JsonObject ice = json("streamid", streamId, "connid", connId);
        ice.addProperty("connected", true);
        send(player.socket, "webrtc-icestate", ice);
        if (!publisher) {
            System.out.println("[rtc] " + player.id + " subscribed to stream " + streamId + " (conn " + connId + ")");
        } else if (!stream.live) {
            stream.live = true;
            for (Player other : player.room.players.values()) {
                if (other != player) {
                    send(other.socket, "on-add-stream", streamJson(stream));
                }
            }
            System.out.println("[rtc] stream " + streamId + " of " + player.id + " is live");
        }
    }

    /** The answer to an offer: its m-lines in order, each with the direction the server takes. */
    private static String answerSdp(String offer, Stream stream, boolean toSubscriber) {
        // The answer holds only the session lines and, for each offered m-line, that line copied
        // as it stands, its mid, a direction and, when sending, an msid. It has no a=ice-ufrag,
        // a=ice-pwd or a=fingerprint lines, which a WebRTC answer must carry for ICE and DTLS to
        // run, so no transport can be built from it.
        StringBuilder out = new StringBuilder("v=0\r\no=- ").append(RANDOM.nextLong() & Long.MAX_VALUE)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        List<String[]> sections = new ArrayList<>();
        for (String line : offer == null ? new String[0] : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2).split(" ")[0];
                sections.add(new String[]{line, kind, String.valueOf(sections.size()), "sendrecv"});
            } else if (!sections.isEmpty() && line.startsWith("a=mid:")) {
                sections.get(sections.size() - 1)[2] = line.substring(6);
            } else if (!sections.isEmpty() && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                sections.get(sections.size() - 1)[3] = line.substring(2);
            }
        }
        for (String[] section : sections) {
            boolean carried = section[1].equals("audio") ? stream.audio : section[1].equals("video") && stream.video;
            boolean offersToSend = section[3].startsWith("send");
            boolean offersToReceive = section[3].equals("recvonly") || section[3].equals("sendrecv");
            String direction = toSubscriber ? (carried && offersToReceive ? "sendonly" : "inactive")
                    : (offersToSend ? "recvonly" : "inactive");
            out.append(section[0]).append("\r\na=mid:").append(section[2]).append("\r\na=").append(direction).append("\r\n");
            if (direction.equals("sendonly")) {
                out.append("a=msid:").append(stream.id).append(' ').append(stream.id).append('-').append(section[1]).append("\r\n");
            }
        }
        return out.toString();
    }

    private void subscribe(Player player, JsonObject data) {
        String streamId = string(data, "streamid");
        Stream stream = player.room.streams.get(streamId);
        if (stream == null || !stream.live) {
            JsonObject error = error(10011, "no such stream");
            error.addProperty("streamid", streamId);
            send(player.socket, "sub-res", error);
            System.out.println("[rtc] " + player.id + " asked for unknown stream " + streamId);
            return;
        }
        String given = string(data, "connid");
        String connId = given != null && !given.isEmpty() ? given : newId(16);
        player.subs.put(streamId, connId);
        send(player.socket, "sub-res", json("streamid", streamId, "connid", connId));
    }

    private void unpublish(Player player, JsonObject data) {
        String streamId = string(data, "streamid");
        if (player.stream == null || !player.stream.id.equals(streamId)) {
            JsonObject error = error(10011, "no such stream");
            error.addProperty("streamid", streamId);
            send(player.socket, "unpub-res", error);
            return;
        }
        removeStream(player.stream);
        send(player.socket, "unpub-res", json("streamid", streamId));
        System.out.println("[rtc] " + player.id + " unpublished stream " + streamId);
    }

    private void mute(Player player, JsonObject data) {
        Stream stream = player.stream;
        if (stream == null || !stream.id.equals(string(data, "streamid"))) {
            System.out.println("[rtc] mute from " + player.id + " for a stream it does not publish ignored");
            return;
        }
        stream.muteAudio = data.has("mute-audio") && data.get("mute-audio").getAsBoolean();
        stream.muteVideo = data.has("mute-video") && data.get("mute-video").getAsBoolean();
        JsonObject relay = json("streamid", stream.id, "playerid", player.id);
        relay.addProperty("mute-audio", stream.muteAudio);
        relay.addProperty("mute-video", stream.muteVideo);
        for (Player other : player.room.players.values()) {
            if (other != player) {
                send(other.socket, "mute-stream", relay);
            }
        }
        System.out.println("[rtc] " + player.id + " mutes audio " + stream.muteAudio + ", video " + stream.muteVideo);
    }

    private void control(Player player, JsonObject data) {
        String command = string(data, "command");
        String targetId = string(data, "playerid");
        if (!"kickplayer".equals(command)) {
            send(player.socket, "control-res", error(10022, "unknown command " + command));
            return;
        }
        Player target = player.room.players.get(targetId);
        if (target == null) {
            send(player.socket, "control-res", error(10021, "no such player " + targetId));
            return;
        }
        JsonObject res = json("command", command, "playerid", targetId);
        WebSocket targetSocket = target.socket;
        send(targetSocket, "control-res", res);
        leave(target, "kicked by " + player.id);
        if (targetSocket != null) {
            targetSocket.close(1000, "kicked out");
        }
        send(player.socket, "control-res", res);
    }

    private synchronized void closed(WebSocket socket) {
        Player player = bySocket.get(socket);
        if (player == null) {
            return;
        }
        departed.put(player.reconnToken, player);
        leave(player, "connection closed");
    }

    private void leave(Player player, String why) {
        Room room = player.room;
        bySocket.remove(player.socket);
        player.socket = null;
        room.players.remove(player.id);
        if (player.stream != null) {
            // The stream object stays with the player for a resumed auth's my-pubs.
            Stream stream = player.stream;
            removeStream(stream);
            player.stream = stream;
        }
        for (Player other : room.players.values()) {
            send(other.socket, "on-player-out", json("playerid", player.id));
        }
        if (room.players.isEmpty()) {
            rooms.remove(room.key);
        }
        System.out.println("[rtc] " + player.id + " left room " + room.key + " (" + why + "), "
                + room.players.size() + " in room");
    }

    private void removeStream(Stream stream) {
        Room room = stream.owner.room;
        room.streams.remove(stream.id);
        stream.owner.stream = null;
        for (Player other : room.players.values()) {
            other.subs.remove(stream.id);
            if (other != stream.owner && stream.live) {
                send(other.socket, "on-remove-stream", json("streamid", stream.id, "playerid", stream.owner.id));
            }
        }
        stream.live = false;
    }

    private static JsonObject streamJson(Stream stream) {
        JsonObject json = json("streamid", stream.id, "playerid", stream.owner.id);
        json.addProperty("mute-audio", stream.muteAudio);
        json.addProperty("mute-video", stream.muteVideo);
        json.addProperty("enable-audio", stream.audio);
        json.addProperty("enable-video", stream.video);
        return json;
    }

    private static JsonObject json(String... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static JsonObject error(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("error", message);
        return json;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String newId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(Character.forDigit(RANDOM.nextInt(36), 36));
        }
        return id.toString();
    }

    private static void send(WebSocket socket, String type, JsonObject data) {
        if (socket != null) {
            socket.send(type + "=" + data);
        }
    }
}
