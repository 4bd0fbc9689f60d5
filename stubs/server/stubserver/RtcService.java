// Stand-in for the RTC service at https://rtc.videoclass.example (replaces the vendor's room server):
// GET /v3/apps/{appId}/rooms/{roomName}/auth?user=..&token=.. checks the room token (RoomTokens.verify:
// signature, app, room, user, expiry) and answers {"accessToken","sessionId"}, where the access token
// is "<header>.<base64url(JSON {signalingurl, appId, roomName, userId, expireAt})>.<HMAC-SHA256>"; a bad
// token gets 401 {"code":401,"error":...}. /signaling upgrades to the signalling WebSocket (RtcSignaling).
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class RtcService extends Dispatcher {
    static final String SIGNALING_URL = "wss://rtc.videoclass.example/signaling";
    private static final Pattern AUTH_PATH = Pattern.compile("/v3/apps/([^/]+)/rooms/([^/]+)/auth");
    private static final byte[] SECRET = "rtc-access-token-secret".getBytes(StandardCharsets.UTF_8);
    private static final String HEADER = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    private static final long LIFETIME_SECONDS = 24 * 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final RtcSignaling signaling = new RtcSignaling();

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url.encodedPath().equals("/signaling")) {
            return new MockResponse().withWebSocketUpgrade(signaling.listener);
        }
        Matcher auth = AUTH_PATH.matcher(url.encodedPath());
        if (!request.getMethod().equals("GET") || !auth.matches()) {
            return new MockResponse().setResponseCode(404);
        }
        String appId = auth.group(1);
        String roomName = auth.group(2);
        String userId = url.queryParameter("user");
        JsonObject token = RoomTokens.verify(url.queryParameter("token"));
        String refused = token == null ? "bad room token"
                : !appId.equals(string(token, "appId")) || !roomName.equals(string(token, "roomName"))
                || userId == null || !userId.equals(string(token, "userId")) ? "room token is for another room or user"
                : token.get("expireAt").getAsLong() < System.currentTimeMillis() / 1000 ? "room token expired" : null;
        if (refused != null) {
            System.out.println("[rtc] auth refused for " + userId + " in " + appId + "/" + roomName + ": " + refused);
            JsonObject error = new JsonObject();
            error.addProperty("code", 401);
            error.addProperty("error", refused);
            return new MockResponse().setResponseCode(401).setHeader("Content-Type", "application/json")
                    .setBody(error.toString());
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("signalingurl", SIGNALING_URL);
        claims.addProperty("appId", appId);
        claims.addProperty("roomName", roomName);
        claims.addProperty("userId", userId);
        claims.addProperty("expireAt", System.currentTimeMillis() / 1000 + LIFETIME_SECONDS);
        String unsigned = HEADER + "." + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", unsigned + "." + base64(hmac(unsigned)));
        body.addProperty("sessionId", Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE));
        System.out.println("[rtc] auth ok for " + userId + " in " + appId + "/" + roomName);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** The claims of an access token this service issued and that has not expired, else null. */
    static JsonObject verifyAccessToken(String accessToken) {
        String[] parts = accessToken == null ? new String[0] : accessToken.split("\\.");
        if (parts.length != 3 || !parts[2].equals(base64(hmac(parts[0] + "." + parts[1])))) {
            return null;
        }
        JsonObject claims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return claims.get("expireAt").getAsLong() < System.currentTimeMillis() / 1000 ? null : claims;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
    }

    private static byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
