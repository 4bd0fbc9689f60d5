// Stand-in for the RTC service's room tokens: the API server signs them, the RTC server checks them.
// A token is "<accessKey>:<base64url(hmacSha1(secret, encodedPart))>:<encodedPart>" with
// encodedPart = base64url(JSON {"appId","roomName","userId","expireAt"}).
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RoomTokens {
    public static final String APP_ID = "cloudcourse";
    private static final String ACCESS_KEY = "cloudcourse-access-key";
    private static final String SECRET = "cloudcourse-secret-key";
    private static final long LIFETIME_SECONDS = 24 * 3600;

    public static String sign(String appId, String roomName, String userId) {
        JsonObject json = new JsonObject();
        json.addProperty("appId", appId);
        json.addProperty("roomName", roomName);
        json.addProperty("userId", userId);
        json.addProperty("expireAt", System.currentTimeMillis() / 1000 + LIFETIME_SECONDS);
        String encodedPart = base64(json.toString().getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + base64(hmac(encodedPart)) + ":" + encodedPart;
    }

    /** The token's JSON, or null if it is malformed or its signature does not match. */
    public static JsonObject verify(String roomToken) {
        if (roomToken == null) {
            return null;
        }
        String[] parts = roomToken.split(":");
        if (parts.length != 3 || !parts[0].equals(ACCESS_KEY) || !parts[1].equals(base64(hmac(parts[2])))) {
            return null;
        }
        try {
            String json = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
