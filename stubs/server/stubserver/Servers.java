// Stand-in for the app's servers (API, chat, upgrade, RTC, QoS, video cloud, log socket): starts the
// replacement services on 127.0.0.1 - port 443 (TLS, routed by Host), port 80 (plain HTTP) and port 8910
// (the log socket). The app's host names reach them through stubs/server-data/hosts.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class Servers {
    public static final File DATA = new File(System.getProperty("stubs.data", "stubs/server-data"));
    private static boolean started;

    public static void main(String[] a) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Starts everything in this JVM once, unless something already answers on 127.0.0.1:443. */
    public static synchronized void ensureStarted() {
        if (started) {
            return;
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
            started = true;
            return;
        } catch (Exception notRunning) {
            // start them below
        }
        try {
            start();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the replacement servers", e);
        }
    }

    private static void start() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        Map<String, Dispatcher> tls = new HashMap<>();
        tls.put("live.videoclass.example", new ApiService());
        tls.put("live.example", new ChatService());
        tls.put("video-cloud.example", new VideoCloudService());
        tls.put("rtc.videoclass.example", new RtcService());
        tls.put("qos-report.example", new QosService());
        tls.put("keys.videoclass.example", new UpgradeService());
        MockWebServer https = server(tls);
        https.useHttps(sslContext().getSocketFactory(), false);
        https.start(local, 443);

        MockWebServer http = server(Collections.singletonMap("keys.videoclass.example", new UpgradeService()));
        http.start(local, 80);

        LogSocket.start(local, 8910);
        started = true;
        System.out.println("[servers] listening on 127.0.0.1:443 (TLS), 127.0.0.1:80, 127.0.0.1:8910 (log); data "
                + DATA.getAbsolutePath());
    }

    /** A fresh copy of stubs/server-data/seed.json. */
    static JsonObject seed() {
        try (Reader in = new InputStreamReader(new FileInputStream(new File(DATA, "seed.json")), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    private static MockWebServer server(final Map<String, Dispatcher> byHost) {
        MockWebServer server = new MockWebServer();
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String host = request.getHeader("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
                Dispatcher target = byHost.get(host);
                if (target == null) {
                    System.out.println("[servers] no service for host '" + host + "': " + request.getRequestLine());
                    return new MockResponse().setResponseCode(404);
                }
                return target.dispatch(request);
            }
        });
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DATA, "server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
