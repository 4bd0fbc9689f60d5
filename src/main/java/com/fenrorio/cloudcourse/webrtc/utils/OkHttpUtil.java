/*
 * Wraps one shared OkHttpClient for blocking JSON POST calls that return the response body as
 * text. getInstance creates the instance and the client together on first use. Both post methods
 * read the static client, so callers must go through getInstance first.
 */
package com.fenrorio.cloudcourse.webrtc.utils;

import android.util.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtil {

    private static String TAG = "OkHttpUtil";

    private static OkHttpUtil instance;

    // 公共常量
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient httpClient = null;

    public static OkHttpUtil getInstance() {
        if (instance == null) {
            instance = new OkHttpUtil();
            initClient();
        }
        return instance;
    }

    /**
     * Replaces the shared client, and any later post uses the new one.
     */
    public static void initClient() {
        httpClient = new OkHttpClient();
    }

    /**
     * 发送 JSON 请求并返回响应内容
     */
    public synchronized String postJson(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(jsonMediaType, json);
        Request request = new Request.Builder().url(url).post(body).build();
        // execute blocks, so call this off the main thread; the body is returned whatever the HTTP
        // status, and network failures surface as IOException.
        try (Response response = httpClient.newCall(request).execute()) {
            String jsonString = response.body().string();
            Log.e(TAG, jsonString);
            return jsonString;
        }
    }

    /**
     * 带一个请求头发送 JSON 请求并返回响应内容
     */
    public synchronized String postJsonWithHeader(String key, String value, String url, String json) throws IOException {
        RequestBody body = RequestBody.create(jsonMediaType, json);
        Request request = new Request.Builder().url(url).addHeader(key, value).post(body).build();
        // Closing the response in try-with-resources frees the connection after the body is read.
        try (Response response = httpClient.newCall(request).execute()) {
            String jsonString = response.body().string();
            Log.e(TAG, jsonString);
            return jsonString;
        }
    }
}
