// Stand-in for the video cloud the player asks (https://video-cloud.example): resolves a recorded
// video's uu and vu, from the "videos" list of seed.json, to the URL of a file in stubs/server-data,
// and serves that file.
//   GET /api/video?uu=<uu>&vu=<vu> -> 200 {"url": "https://video-cloud.example/files/<file>"}
//                                     404 {"error": "..."} for an unknown pair
//   GET /files/<file>              -> the file (video/mp4), if a video of the list names it
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class VideoCloudService extends Dispatcher {
    private static final String BASE = "https://video-cloud.example";

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals("/api/video")) {
            String uu = url.queryParameter("uu");
            String vu = url.queryParameter("vu");
            JsonObject video = find(uu, vu, null);
            if (video == null) {
                System.out.println("[video] unknown video uu=" + uu + " vu=" + vu);
                return json(404, "error", "unknown video uu=" + uu + " vu=" + vu);
            }
            String file = BASE + "/files/" + video.get("file").getAsString();
            System.out.println("[video] uu=" + uu + " vu=" + vu + " -> " + file);
            return json(200, "url", file);
        }
        if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            if (find(null, null, name) != null) {
                try (InputStream in = new FileInputStream(new File(Servers.DATA, name))) {
                    System.out.println("[video] serving " + name);
                    return new MockResponse().setHeader("Content-Type", "video/mp4")
                            .setBody(new Buffer().readFrom(in));
                } catch (IOException e) {
                    System.out.println("[video] cannot read " + name + ": " + e);
                }
            }
        }
        return json(404, "error", "not found: " + path);
    }

    /** The video of seed.json with this uu and vu, or (uu and vu null) the first naming this file. */
    private static JsonObject find(String uu, String vu, String file) {
        for (JsonElement e : Servers.seed().getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            if (file == null ? v.get("uu").getAsString().equals(uu) && v.get("vu").getAsString().equals(vu)
                    : v.get("file").getAsString().equals(file)) {
                return v;
            }
        }
        return null;
    }

    private static MockResponse json(int code, String key, String value) {
        JsonObject body = new JsonObject();
        body.addProperty(key, value);
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }
}
