// Stand-in for the app's REST API (https://live.videoclass.example/api): users, SMS codes, login tokens
// and courses kept in memory, seeded from stubs/server-data/seed.json. Every call is a POST with a JSON
// body; the answer is {time, status, msg, code, data}, code 1 on success and 0 with a message otherwise.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class ApiService extends Dispatcher {
    private static final String LECTURER_GROUP = "讲师组";
    private static final String GARDEN_GROUP = "园所用户";

    private final JsonArray users;
    private final JsonArray courses;
    private final JsonArray videos;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();

    public ApiService() {
        JsonObject seed = Servers.seed();
        users = seed.getAsJsonArray("users");
        courses = seed.getAsJsonArray("courses");
        videos = seed.getAsJsonArray("videos");
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().replaceFirst("\\?.*", "");
        JsonObject body;
        try {
            body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        switch (path) {
            case "/api/user/login":
                return login(body);
            case "/api/user/register":
                return register(body);
            case "/api/user/resetpwd":
                return resetPassword(body);
            case "/api/sms/send":
                return sendSms(body);
            case "/api/user/logout":
                return logout(request.getHeader("token"));
        }
        String[] parts = path.split("/");
        if (parts.length != 4 || !(parts[2].equals("lecturer") || parts[2].equals("gardenuser"))) {
            return answer(404, 0, "接口不存在", null);
        }
        JsonObject user = tokens.get(request.getHeader("token"));
        if (user == null) {
            return answer(200, 0, "请登录后操作", null);
        }
        // the course's owner field for this side of the API
        String owner = parts[2].equals("lecturer") ? "ltuid" : "gardenuid";
        switch (parts[3]) {
            case "index":
                return courseList(user, owner, "current");
            case "history":
                return courseList(user, owner, "finished");
            case "roomToken":
                return roomToken(user, owner, body);
            case "getVideoHistory":
                return videoHistory(user, owner, body);
            case "overclass":
                if (owner.equals("ltuid")) {
                    return overClass(user, body);
                }
        }
        return answer(404, 0, "接口不存在", null);
    }

    private MockResponse login(JsonObject body) {
        JsonObject user = userByMobile(str(body, "mobile"));
        if (user == null) {
            return answer(200, 0, "账号不存在", null);
        }
        if (!str(user, "password").equals(str(body, "password"))) {
            return answer(200, 0, "密码不正确", null);
        }
        System.out.println("[api] login " + str(user, "mobile"));
        return answer(200, 1, "登录成功", userInfo(user));
    }

    private MockResponse register(JsonObject body) {
        String mobile = str(body, "mobile");
        if (userByMobile(mobile) != null) {
            return answer(200, 0, "手机号已被注册", null);
        }
        if (!checkCode(mobile, "register", str(body, "captcha"))) {
            return answer(200, 0, "验证码不正确", null);
        }
        int id = 0;
        for (JsonElement u : users) {
            id = Math.max(id, u.getAsJsonObject().get("user_id").getAsInt());
        }
        JsonObject user = new JsonObject();
        user.addProperty("user_id", id + 1);
        user.addProperty("mobile", mobile);
        user.addProperty("password", str(body, "password"));
        user.addProperty("nickname", str(body, "username"));
        user.addProperty("groupname", GARDEN_GROUP);
        user.addProperty("avatar", "http://keys.videoclass.example/avatars/default.png");
        users.add(user);
        System.out.println("[api] registered " + mobile + " as user " + (id + 1));
        return answer(200, 1, "注册成功", userInfo(user));
    }

    private MockResponse resetPassword(JsonObject body) {
        String mobile = str(body, "mobile");
        JsonObject user = userByMobile(mobile);
        if (user == null) {
            return answer(200, 0, "账号不存在", null);
        }
        if (!checkCode(mobile, "resetpwd", str(body, "captcha"))) {
            return answer(200, 0, "验证码不正确", null);
        }
        user.addProperty("password", str(body, "newpassword"));
        System.out.println("[api] password reset for " + mobile);
        return answer(200, 1, "重置密码成功", null);
    }

    private MockResponse sendSms(JsonObject body) {
        String mobile = str(body, "mobile");
        String event = str(body, "event");
        if (event.equals("register") && userByMobile(mobile) != null) {
            return answer(200, 0, "手机号已被注册", null);
        }
        if (event.equals("resetpwd") && userByMobile(mobile) == null) {
            return answer(200, 0, "账号不存在", null);
        }
        if (!event.equals("register") && !event.equals("resetpwd")) {
            return answer(200, 0, "参数错误", null);
        }
        // The code is only printed to this server's console for the tester to read and type in; a
        // real SMS endpoint sends it to the phone as a text message, which this stub never does.
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(mobile + "/" + event, code);
        System.out.println("[api] sms code " + code + " for " + mobile + " (" + event + ")");
        return answer(200, 1, "发送成功", null);
    }

    private MockResponse logout(String token) {
        JsonObject user = tokens.remove(token);
        if (user == null) {
            return answer(200, 0, "请登录后操作", null);
        }
        System.out.println("[api] logout " + str(user, "mobile"));
        return answer(200, 1, "注销成功", null);
    }

    private MockResponse courseList(JsonObject user, String owner, String status) {
        JsonArray row = new JsonArray();
        for (JsonElement c : courses) {
            JsonObject course = c.getAsJsonObject();
            if (owns(user, owner, course) && str(course, "status").equals(status)) {
                row.add(course);
            }
        }
        JsonObject data = new JsonObject();
        data.add("row", row);
        return answer(200, 1, "获取成功", data);
    }

    private MockResponse roomToken(JsonObject user, String owner, JsonObject body) {
        JsonObject course = course(str(body, "roomName"));
        String action = str(body, "action");
        if (course == null || !owns(user, owner, course)) {
            return answer(200, 0, "无权进入该课程", null);
        }
        if (!str(course, "status").equals("current")) {
            return answer(200, 0, "课程已结束", null);
        }
        if (!action.equals("camera") && !action.equals("screen")) {
            return answer(200, 0, "参数错误", null);
        }
        String role = str(user, "groupname").equals(LECTURER_GROUP) ? "lecturer" : "gardenuser";
        String userId = role + "_" + action + "_" + user.get("user_id").getAsInt();
        JsonObject data = new JsonObject();
        data.addProperty("roomToken", RoomTokens.sign(RoomTokens.APP_ID, str(body, "roomName"), userId));
        System.out.println("[api] room token for course " + str(body, "roomName") + " as " + userId);
        return answer(200, 1, "获取成功", data);
    }

    private MockResponse overClass(JsonObject user, JsonObject body) {
        JsonObject course = course(str(body, "roomName"));
        if (course == null || !owns(user, "ltuid", course)) {
            return answer(200, 0, "无权操作该课程", null);
        }
        if (!str(course, "status").equals("current")) {
            return answer(200, 0, "课程已结束", null);
        }
        course.addProperty("status", "finished");
        course.addProperty("updatetime", System.currentTimeMillis() / 1000);
        System.out.println("[api] course " + str(body, "roomName") + " finished");
        return answer(200, 1, "结束成功", null);
    }

    private MockResponse videoHistory(JsonObject user, String owner, JsonObject body) {
        JsonObject course = course(str(body, "roomName"));
        if (course == null || !owns(user, owner, course)) {
            return answer(200, 0, "无权查看该课程", null);
        }
        for (JsonElement v : videos) {
            JsonObject video = v.getAsJsonObject();
            if (video.get("courseId").getAsInt() == course.get("id").getAsInt()) {
                JsonObject data = new JsonObject();
                data.addProperty("uri", "http://video-cloud.example/play?uu=" + str(video, "uu") + "&vu="
                        + str(video, "vu") + "&pu=" + str(video, "pu") + "&");
                data.addProperty("video_id", str(course, "id"));
                data.addProperty("video_unique", str(video, "vu"));
                return answer(200, 1, "获取成功", data);
            }
        }
        return answer(200, 0, "暂无回放视频", null);
    }

    private JsonObject userInfo(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JsonObject info = new JsonObject();
        info.add("user_id", user.get("user_id"));
        info.addProperty("nickname", str(user, "nickname"));
        info.addProperty("avatar", str(user, "avatar"));
        info.addProperty("groupname", str(user, "groupname"));
        info.addProperty("token", token);
        info.addProperty("mobile", str(user, "mobile"));
        JsonObject data = new JsonObject();
        data.add("userinfo", info);
        return data;
    }

    private boolean checkCode(String mobile, String event, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(mobile + "/" + event))) {
            return false;
        }
        smsCodes.remove(mobile + "/" + event);
        return true;
    }

    private JsonObject userByMobile(String mobile) {
        for (JsonElement u : users) {
            if (str(u.getAsJsonObject(), "mobile").equals(mobile)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject course(String id) {
        for (JsonElement c : courses) {
            if (str(c.getAsJsonObject(), "id").equals(id)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean owns(JsonObject user, String owner, JsonObject course) {
        return course.get(owner).getAsInt() == user.get("user_id").getAsInt();
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static MockResponse answer(int httpCode, int code, String msg, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("status", code == 1 ? "Success" : "Error");
        json.addProperty("msg", msg);
        json.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
        json.add("data", data == null ? JsonNull.INSTANCE : data);
        return new MockResponse().setResponseCode(httpCode)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
    }
}
