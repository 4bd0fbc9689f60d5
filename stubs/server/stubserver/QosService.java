// Stand-in for the RTC QoS report service at https://qos-report.example (replaces the vendor's report
// collector): accepts POST /v1/rtcevent, /v1/rtctask and /v1/rtcfeature with a JSON body, gzip-compressed
// or plain, logs one line per report and answers 200 {}.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class QosService extends Dispatcher {
    private static final List<String> PATHS = Arrays.asList("/v1/rtcevent", "/v1/rtctask", "/v1/rtcfeature");

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!request.getMethod().equals("POST") || !PATHS.contains(request.getRequestUrl().encodedPath())) {
            return new MockResponse().setResponseCode(404);
        }
        byte[] body = request.getBody().readByteArray();
        String text;
        try {
            text = body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b ? gunzip(body)
                    : new String(body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.out.println("[qos] " + request.getPath() + " unreadable gzip body: " + e);
            return new MockResponse().setResponseCode(400).setBody("{}");
        }
        System.out.println("[qos] " + request.getRequestUrl().encodedPath().substring(4) + " " + text.trim());
        return new MockResponse().setHeader("Content-Type", "application/json").setBody("{}");
    }

    private static String gunzip(byte[] body) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
