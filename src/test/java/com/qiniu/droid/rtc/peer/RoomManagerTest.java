/*
 * Tests RoomManager's signalling rules against Servers. Malformed room tokens give distinct error
 * codes, and an unanswered kickplayer request fails with 20102 after its 8 s timer. Server codes
 * 10004 and 10012 trigger a rejoin, while 10011 is reported as an error. The proxy listener
 * records each callback and remembers the looper it ran on, so the tests can pause and step that
 * looper and move the clock.
 */
package com.qiniu.droid.rtc.peer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.RoomTokens;
import stubserver.Servers;

/**
 * The signalling rules the stream engine rests on: room token errors, the signal timeout and the
 * server error codes that rejoin the room instead of ending the session.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomManagerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the listener writes it on the signalling thread while the test thread reads
     * it.
     */
    private volatile Looper signalingLooper;
    private final RoomManager roomManager = new RoomManager(RuntimeEnvironment.getApplication(),
            (RTCSignalingListener) Proxy.newProxyInstance(RTCSignalingListener.class.getClassLoader(),
                    new Class<?>[]{RTCSignalingListener.class}, (proxy, method, args) -> {
                        signalingLooper = Looper.myLooper();
                        events.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                        return null;
                    }));

    /**
     * Leaves after each test so the next one joins from a clean state.
     */
    @After
    public void leave() {
        roomManager.leave(true);
    }

    /**
     * Waits up to about 10 s until at least count events start with prefix, then asserts exactly
     * count.
     */
    private void await(String prefix, int count) throws InterruptedException {
        for (int i = 0; i < 500 && count(prefix) < count; i++) {
            Thread.sleep(20);
        }
        assertEquals(prefix + " in " + events, count, count(prefix));
    }

    private int count(String prefix) {
        int n = 0;
        for (String event : events) {
            n += event.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /**
     * Signs a token for the given room as lecturer_camera_9 and waits for the first onAuthorized.
     */
    private void joinRoom(String room) throws InterruptedException {
        Servers.ensureStarted();
        roomManager.joinRoom(RoomTokens.sign(RoomTokens.APP_ID, room, "lecturer_camera_9"));
        await("onAuthorized", 1);
    }

    @Test
    public void roomTokensThatCannotBeReadAreRefused() throws Exception {
        // A well-formed encoding of text that is not JSON, used as the third token part.
        String notJson = Base64.encodeToString("not json".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Expected codes in order: null gives 20108, two parts give 20103, an undecodable third
        // part gives 20103, and JSON that will not parse gives 20104.
        String[] tokens = {null, "key:signature", "key:signature:%%%", "key:signature:" + notJson};
        for (int i = 0; i < tokens.length; i++) {
            roomManager.joinRoom(tokens[i]);
            await("onError", i + 1);
        }
        List<String> codes = new ArrayList<>();
        for (String event : events) {
            // Takes the five characters after "onError [" as the code, so every event here must be
            // an onError with a five-digit code.
            codes.add(event.substring("onError [".length(), "onError [".length() + 5));
        }
        assertEquals(Arrays.asList("20108", "20103", "20103", "20104"), codes);
    }

    @Test
    public void unansweredSignalTimesOutAfterEightSeconds() throws Exception {
        joinRoom("timeout");
        // With the looper paused, runOneTask lets only the kickplayer request run. The 9 s clock
        // step then passes the 8 s timer, and idle runs the timeout before any answer is handled.
        shadowOf(signalingLooper).pause();
        roomManager.kickPlayer("gardenuser_camera_9");
        shadowOf(signalingLooper).runOneTask();
        // The clock passes the 8 s timer before the server's answer is handled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        shadowOf(signalingLooper).idle();
        shadowOf(signalingLooper).unPause();
        await("onError [20102, signal: kickplayer timeout]", 1);
    }

    @Test
    public void errors10004And10012RejoinOthersEndTheSession() throws Exception {
        joinRoom("rejoin");
        int joins = 1;
        for (int code : new int[]{10004, 10012}) {
            // Injects the server reply directly; each rejoin code brings one more onRejoin and,
            // after 1 s of looper time, one more onAuthorized (2, then 3).
            roomManager.onWebSocketMessage("pub-res={\"code\":" + code + ",\"error\":\"gone\"}");
            await("onRejoin", joins);
            shadowOf(signalingLooper).idleFor(Duration.ofSeconds(1));
            await("onAuthorized", ++joins);
        }
        // Code 10011 ends in onError, and the later count proves it caused no third rejoin.
        roomManager.onWebSocketMessage("pub-res={\"code\":10011,\"error\":\"no such stream\"}");
        await("onError [10011, no such stream]", 1);
        Thread.sleep(300);
        assertEquals(2, count("onRejoin"));
    }
}
