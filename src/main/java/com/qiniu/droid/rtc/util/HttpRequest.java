/*
 * Sends a single blocking HTTP request. Method, URL and optional body are fixed when it is built,
 * and the content type may be set before sending. execute, which send simply calls, connects,
 * uploads the body and reads the response, then leaves the status and text in fields. getCode and
 * getMessage return 0 and null until a call has finished.
 */
package com.qiniu.droid.rtc.util;

import org.webrtc.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * One blocking HTTP request over HttpURLConnection.
 */
public class HttpRequest {
    private static final String TAG = "HttpRequest";

    private final String method;
    private final String url;
    private final String body;
    private String contentType;
    private int code;
    private String message;

    public HttpRequest(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String send(boolean gzip) {
        return execute(gzip);
    }

    /**
     * Returns the response body of a 2xx answer, otherwise null with getCode()/getMessage() telling
     * why (the HTTP status and the error body, or -1 and the I/O error). With gzip the request
     * body is sent gzip-compressed.
     */
    public String execute(boolean gzip) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // A connect or read that exceeds 10 s throws IOException and ends with code -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // Without a body, no output is opened and the request is sent bare.
            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                if (gzip) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream zipStream = new GZIPOutputStream(zipped);
                    zipStream.write(data);
                    // close writes the gzip trailer; calling toByteArray before it would yield an
                    // incomplete stream.
                    zipStream.close();
                    data = zipped.toByteArray();
                }
                connection.setDoOutput(true);
                // The length is taken after compression, so the declared size matches the bytes
                // written.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            // A status from 200 to 299 counts as success: 204 returns a body, while 304 goes to
            // the error path.
            code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                message = connection.getResponseMessage();
                return read(connection.getInputStream());
            }
            InputStream error = connection.getErrorStream();
            // The error stream can be null, for example with no error body, and then the status
            // line text is used.
            message = error != null ? read(error) : connection.getResponseMessage();
            Logging.e(TAG, method + " " + url + " failed: " + code + " " + message);
            return null;
        } catch (IOException e) {
            // -1 separates transport failures from real HTTP status codes.
            code = -1;
            message = e.toString();
            Logging.e(TAG, method + " " + url + " failed: " + message);
            return null;
        } finally {
            if (connection != null) {
                // The connection is disconnected on every path, including the early returns and
                // the exceptions.
                connection.disconnect();
            }
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The bytes are decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
