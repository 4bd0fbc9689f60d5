/*
 * Sends blocking JSON POST requests to the course API and wraps each raw reply in an ApiResponse.
 * Most public endpoint methods hand sendRequest a path, an optional "token" header and a flat
 * key/value array. sendRequest turns the pairs into a JSON body, leaving out null values, and logs
 * the request with password fields masked. It then posts through OkHttpUtil, with or without the
 * header. checkVersion builds its own body and posts to a separate fixed URL, bypassing apiUrl and
 * sendRequest. Every call runs on the caller's thread and lets IOException propagate.
 */
package com.fenrorio.cloudcourse.webrtc.api;

import android.util.Log;

import com.google.gson.JsonObject;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;
import com.fenrorio.cloudcourse.webrtc.utils.OkHttpUtil;

import java.io.IOException;

public class ApiClient {
    private static ApiClient instance;
    public static String baseUrl = "https://live.videoclass.example";
    String apiUrl = "https://live.videoclass.example/api";


    /**
     * Both arrays are flat alternating key,value lists, and pairCount = length/2 drops a trailing
     * unpaired key. For example, {"a","1","b",null,"c"} gives pairCount 2, and only a=1 is used
     * because b has a null value.
     */
    private ApiResponse sendRequest(String headerName, String headerValue, String url, String[] params, String[] paramsPost) throws IOException {
        url = apiUrl + url;
        if (params != null && params.length > 0) {
            String paramsString = url + "?";
            int pairCount = params.length / 2;
            for (int i = 0; i < pairCount; i++) {
                if (params[i * 2 + 1] != null) {
                    paramsString += String.format("&%s=%s", params[i * 2], params[i * 2 + 1]);
                }
            }
            // Each pair was appended as "&k=v", so the first "&" right after "?" is removed,
            // turning "...?&a=1&b=2" into "...?a=1&b=2". If every value was null, the URL is left
            // ending in "?".
            paramsString = paramsString.replaceFirst("&", "");
            url = paramsString;
        }

        // Every value is added as a JSON string, and null values are skipped. A null or empty
        // paramsPost leaves the body as "{}".
        JsonObject json = new JsonObject();
        if (paramsPost != null && paramsPost.length > 0) {
            int pairCount = paramsPost.length / 2;
            for (int i = 0; i < pairCount; i++) {
                if (paramsPost[i * 2 + 1] != null) {
                    json.addProperty(paramsPost[i * 2], paramsPost[i * 2 + 1]);
                }
            }
        }


        // Logging only: any key containing "password" is shown as "***", which also covers
        // "newpassword" from resetPassword. Exceptions are swallowed so a logging failure cannot
        // stop the request.
        if (paramsPost != null) {
            try {
                String paramStr = "";
                for (int i = 0; i < paramsPost.length / 2; i++) {
                    if (paramsPost[i * 2 + 1] != null) {
                        // Password values are masked in the log
                        String value = paramsPost[i * 2].contains("password") ? "***" : paramsPost[i * 2 + 1];
                        paramStr += "&" + paramsPost[i * 2] + "=" + value;
                    }
                }
                String urlPath = url + "?" + (paramStr.startsWith("&") ? paramStr.substring(1) : paramStr);
                Log.e("TAG", "请求地址：" + urlPath);
            } catch (Exception e) {

            }
        }
        String response;
        // The header is attached only when both name and value are non-null, so a null token sends
        // the request with no header at all.
        if (headerName != null && headerValue != null) {
            response = OkHttpUtil.getInstance().postJsonWithHeader(headerName, headerValue, url, json.toString());
        } else {
            response = OkHttpUtil.getInstance().postJson(url, json.toString());
        }

        // Parsing happens in the ApiResponse constructor, so a reply that is not a JSON object
        // fails there rather than here.
        return new ApiResponse(response);
    }

    /**
     * Created lazily on the first call. The instance holds only the URL strings, so every caller
     * shares the same endpoints.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Posts to its own fixed URL with fixed action, name, type and edition fields, plus the
     * caller's version.
     */
    public ApiResponse checkVersion(String version) throws IOException {
        String[] params = {
                "action", "CHECKVERSION",
                "name", "videoclassRTC_android",
                "version", version,
                "type", "1",
                "edition", "1"
        };
        String response;
        String url = "https://keys.videoclass.example/public/index.php/Api/v1/index";
        JsonObject json = new JsonObject();
        if (params.length > 0) {
            int pairCount = params.length / 2;
            for (int i = 0; i < pairCount; i++) {
                // A null version is left out of the JSON body.
                if (params[i * 2 + 1] != null) {
                    json.addProperty(params[i * 2], params[i * 2 + 1]);
                }
            }
        }

        try {
            String paramStr = "";
            // Unlike sendRequest, this log loop neither skips nulls nor masks values, so a null
            // version is logged as "version=null" even though it is not sent.
            for (int i = 0; i < params.length / 2; i++) {
                paramStr += "&" + params[i * 2] + "=" + params[i * 2 + 1];
            }
            String urlPath = url + "?" + (paramStr.startsWith("&") ? paramStr.substring(1) : paramStr);
            Log.e("TAG", "请求地址：" + urlPath);
        } catch (Exception e) {

        }
        response = OkHttpUtil.getInstance().postJson(url, json.toString());

        return new ApiResponse(response);
    }


    public ApiResponse login(String mobile, String password) throws IOException {
        // Sent without a token header, as the body {"mobile":…,"password":…}; a null argument is
        // dropped from the body.
        return this.sendRequest(null, null, "/user/login", null, new String[]{
                "mobile", mobile,
                "password", password
        });
    }


    /**
     * The "newpassword" value is masked in the request log because the key contains "password".
     */
    public ApiResponse resetPassword(String mobile, String newpassword, String captcha) throws IOException {
        return this.sendRequest(null, null, "/user/resetpwd", null, new String[]{
                "mobile", mobile,
                "newpassword", newpassword,
                "captcha", captcha
        });
    }

    //注册
    public ApiResponse register(String nickname, String password, String mobile, String captcha) throws IOException {
        return this.sendRequest(null, null, "/user/register", null, new String[]{
                "username", nickname,//昵称
                "password", password,//密码
                "mobile", mobile,//手机号
                "captcha", captcha//验证码
        });
    }

    /**
     * String concatenation converts the id to text; a null course throws NullPointerException.
     */
    public String toCourseId(CourseBean course) {
        return course.getId() + "";
    }

    //退出登录
    public ApiResponse logout() throws IOException {
        // Posts an empty "{}" body with no token header.
        return this.sendRequest(null, null, "/user/logout", null, null);
    }

    public ApiResponse lecturerIndex(String token) throws IOException {
        // The token travels only in the "token" header, and the body is "{}".
        return this.sendRequest("token", token, "/lecturer/index", null, null);
    }

    public ApiResponse sendSms(String mobile, String event) throws IOException {
        return this.sendRequest(null, null, "/sms/send", null, new String[]{
                "mobile", mobile,//手机号
                "event", event
        });
    }

    //获取授课老师房间
    public ApiResponse lecturerRoomToken(String token, String roomName, String action) throws IOException {
        // Authenticated by the "token" header; a null action or roomName is simply omitted from
        // the body.
        return this.sendRequest("token", token, "/lecturer/roomToken", null, new String[]{
                "roomName", roomName,//房间号
                "action", action
        });
    }

    /**
     * Same shape as lecturerRoomToken; only the path differs.
     */
    public ApiResponse gardenUserRoomToken(String token, String roomName, String action) throws IOException {
        return this.sendRequest("token", token, "/gardenuser/roomToken", null, new String[]{
                "roomName", roomName,//房间号
                "action", action
        });
    }

    public ApiResponse lecturerHistory(String token) throws IOException {
        return this.sendRequest("token", token, "/lecturer/history", null, null);
    }

    //结束课程
    public ApiResponse lecturerOverClass(String token, String roomName) throws IOException {
        return this.sendRequest("token", token, "/lecturer/overclass", null, new String[]{
                "roomName", roomName
        });
    }

    public ApiResponse gardenUserIndex(String token) throws IOException {
        return this.sendRequest("token", token, "/gardenuser/index", null, null);
    }

    //获取视频课程
    public ApiResponse lecturerVideoHistory(String token, String roomName) throws IOException {
        // Uses the token header and posts roomName as the only body field.
        return this.sendRequest("token", token, "/lecturer/getVideoHistory", null, new String[]{
                "roomName", roomName
        });
    }

    public ApiResponse gardenUserHistory(String token) throws IOException {
        return this.sendRequest("token", token, "/gardenuser/history", null, null);
    }
    //获取视频课程
    public ApiResponse gardenUserVideoHistory(String token, String roomName) throws IOException {
        // Same request as lecturerVideoHistory but under the gardenuser path.
        return this.sendRequest("token", token, "/gardenuser/getVideoHistory", null, new String[]{
                "roomName", roomName
        });
    }
}
