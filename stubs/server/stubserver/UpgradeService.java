// Stand-in for the upgrade server (keys.videoclass.example, https and http): the version check answers the
// "upgrade" setting of stubs/server-data/seed.json (read on every check), /download/<file> serves the
// APK and /avatars/<file> the avatar pictures from stubs/server-data.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class UpgradeService extends Dispatcher {

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().replaceFirst("\\?.*", "");
        if (path.equals("/public/index.php/Api/v1/index")) {
            return versionCheck(request.getRequestUrl().scheme() + " " + request.getBody().readUtf8());
        }
        if (path.startsWith("/download/")) {
            return file(Servers.DATA, path.substring("/download/".length()), "application/vnd.android.package-archive");
        }
        if (path.startsWith("/avatars/")) {
            return file(new File(Servers.DATA, "avatars"), path.substring("/avatars/".length()), "image/png");
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse versionCheck(String body) {
        JsonObject upgrade = Servers.seed().getAsJsonObject("upgrade");
        File apk = new File(Servers.DATA, upgrade.get("file").getAsString());
        JsonObject url = new JsonObject();
        url.addProperty("url", "http://keys.videoclass.example/download/" + apk.getName());
        url.addProperty("filesize", String.valueOf(apk.length()));
        JsonArray urls = new JsonArray();
        urls.add(url);
        JsonObject version = new JsonObject();
        version.addProperty("id", "1");
        version.addProperty("type", "1");
        version.addProperty("version", upgrade.get("version").getAsString());
        version.addProperty("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(apk.lastModified())));
        version.addProperty("fileIds", "1");
        version.add("url", urls);
        JsonArray data = new JsonArray();
        data.add(version);
        JsonObject json = new JsonObject();
        json.addProperty("code", 1);
        json.addProperty("status", "Success");
        json.addProperty("msg", "");
        json.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
        json.add("data", data);
        System.out.println("[upgrade] version check " + body + " -> " + upgrade.get("version").getAsString());
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
    }

    private static MockResponse file(File dir, String name, String type) {
        File file = new File(dir, name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            System.out.println("[upgrade] serving " + file.getName() + " (" + file.length() + " bytes)");
            return new MockResponse().setHeader("Content-Type", type)
                    .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
