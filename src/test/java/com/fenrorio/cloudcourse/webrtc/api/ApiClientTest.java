/*
 * Calls ApiClient against the stub servers running in this JVM and checks the code and message of
 * each response: 1 where a call succeeds, 0 where it is refused. Before each test the servers are
 * started, and every test uses the one client from getInstance. The register test needs the SMS
 * code, which the server only prints, so smsCode copies System.out while sendSms runs and reads
 * the code from that output.
 */
package com.fenrorio.cloudcourse.webrtc.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.RoomTokens;
import stubserver.Servers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {
    private final ApiClient api = ApiClient.getInstance();

    @Before
    public void startServers() {
        // Runs before every test, so each call below has the stub servers to reach.
        Servers.ensureStarted();
    }

    @Test
    public void registerNeedsTheSmsCodeSentToThatMobile() throws Exception {
        // 10000000 + nextInt(89999999) is 8 digits (10000000 to 99999998), so with 137 in front,
        // e.g. 137 + 12345678 gives the 11-digit 13712345678; a random number makes it unlikely
        // that a rerun hits a number already registered.
        String mobile = "137" + (10000000 + new Random().nextInt(89999999));
        // No code was ever sent to this mobile, so "000000" is refused with code 0.
        assertEquals(0, api.register("新园所", "abcdef", mobile, "000000").getCode());

        String code = smsCode(mobile);
        ApiResponse registered = api.register("新园所", "abcdef", mobile, code);
        assertEquals(1, registered.getCode());
        JsonObject userinfo = registered.getData().get(0).getAsJsonObject().getAsJsonObject("userinfo");
        assertEquals(mobile, userinfo.get("mobile").getAsString());
        assertEquals("园所用户", userinfo.get("groupname").getAsString());
        // The token returned by registration already works for a garden user's call.
        assertEquals(1, api.gardenUserIndex(userinfo.get("token").getAsString()).getCode());
        // Registering the same mobile again, even with a valid code, is refused with this message.
        assertEquals("手机号已被注册", api.register("新园所", "abcdef", mobile, code).getMessage());
    }

    @Test
    public void loginWithAWrongPasswordIsRefused() throws Exception {
        ApiResponse response = api.login("13800000001", "wrong-password");
        assertEquals(0, response.getCode());
        assertEquals("密码不正确", response.getMessage());
    }

    @Test
    public void callsWithoutAValidTokenAreRefused() throws Exception {
        assertEquals("请登录后操作", api.lecturerIndex(null).getMessage());
        assertEquals(0, api.gardenUserHistory("no-such-token").getCode());
    }

    @Test
    public void roomTokenNamesTheUserByRoleAndOnlyForOwnCourses() throws Exception {
        String token = api.login("13800000001", "123456").getData().get(0).getAsJsonObject()
                .getAsJsonObject("userinfo").get("token").getAsString();
        ApiResponse own = api.lecturerRoomToken(token, "101", "camera");
        String roomToken = own.getData().get(0).getAsJsonObject().get("roomToken").getAsString();
        // RoomTokens.verify reads the token's claims; the userId joins role, the requested kind
        // ("camera") and a number.
        assertEquals("lecturer_camera_1", RoomTokens.verify(roomToken).get("userId").getAsString());
        // Course 103 is not among this lecturer's courses, so no room token is issued.
        assertEquals(0, api.lecturerRoomToken(token, "103", "camera").getCode());
    }

    /** Asks for a register code and reads it from the server's log line (the servers run in this JVM). */
    private String smsCode(String mobile) throws Exception {
        // Kept so the finally block can put it back even when sendSms fails.
        PrintStream out = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Each byte goes both into log and to the real output, so the server's lines still appear
        // in the console.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                out.write(b);
            }
        }, true));
        try {
            assertEquals(1, api.sendSms(mobile, "register").getCode());
        } finally {
            System.setOut(out);
        }
        // The mobile is digits only, so joining it into the pattern adds no regex syntax.
        Matcher m = Pattern.compile("sms code (\\d+) for " + mobile + " \\(register\\)").matcher(log.toString("UTF-8"));
        // If nothing matched, group(1) throws IllegalStateException and the test fails there.
        m.find();
        return m.group(1);
    }
}
