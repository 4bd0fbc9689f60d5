/*
 * Drives RTCManagerCore directly for one or two users, each in a Side whose proxy listener records
 * every callback as "name [args]". The first test is a full session: connect, publish explicitly,
 * auto-subscribe on onRemotePublished, collect video statistics, mute, then disconnect. The second
 * rejoins as the same user and checks that the user's own stream is never reported as a removed
 * remote one. The third captures standard output and checks that QosManager posts each report line
 * only once when a leave follows ten errors.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qiniu.droid.rtc.core.RTCManagerCore;
import com.qiniu.droid.rtc.qos.QosManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.RoomTokens;
import stubserver.Servers;

/**
 * A room session of the stream engine (core.RTCManagerCore) driven directly, two users against the
 * replacement RTC server.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamEngineTest {
    private static final String LECTURER = "lecturer_camera_1";
    private static final String GARDEN = "gardenuser_camera_2";

    /** One user's engine; its listener subscribes what is published and records every call. */
    static class Side {
        /**
         * Each Side owns its own core, so the two users hold separate engine state.
         */
        final RTCManagerCore core = new RTCManagerCore();
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<QNStatisticsReport> statistics = new CopyOnWriteArrayList<>();
        /**
         * The one remote view: it is registered with addRemoteView and also returned from
         * onRemoteStreamAdded.
         */
        final QNRemoteSurfaceView window = new QNRemoteSurfaceView(RuntimeEnvironment.getApplication());
        final String userId;

        Side(String userId) {
            this.userId = userId;
            QNRTCSetting setting = new QNRTCSetting().setVideoSourceType(QNSourceType.VIDEO_EXTERNAL);
            // A null third argument is passed to init.
            core.init(RuntimeEnvironment.getApplication(), setting, null);
            core.addRemoteView(window);
            // Arrays.toString formats the arguments, so onRemoteMute("x", true, false) becomes
            // "onRemoteMute [x, true, false]". A call without arguments is recorded by its name
            // alone.
            core.setRoomEventListener((QNRoomEventListener) Proxy.newProxyInstance(
                    QNRoomEventListener.class.getClassLoader(), new Class<?>[]{QNRoomEventListener.class},
                    (proxy, method, args) -> {
                        events.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                        switch (method.getName()) {
                            case "onRemotePublished":
                                // Subscribes to the publishing user as soon as it is announced, so
                                // no test subscribes explicitly.
                                core.subscribeStream((String) args[0]);
                                return null;
                            case "onRemoteStreamAdded":
                                // This return value is the view that the engine gets for the added
                                // remote stream.
                                return window;
                            case "onStatisticsUpdated":
                                statistics.add((QNStatisticsReport) args[0]);
                                return null;
                            default:
                                return null;
                        }
                    }));
            // Joining alone publishes nothing; each test calls publishLocal after CONNECTED.
            core.joinRoom(RoomTokens.sign(RoomTokens.APP_ID, "1", userId));
        }

        /**
         * Same polling as the engine test: up to 500 passes of 20 ms, idling the main looper each
         * time, with an exact string match.
         */
        void await(String event) throws InterruptedException {
            for (int i = 0; i < 500 && !events.contains(event); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(userId + " waits for " + event + ", heard " + events, events.contains(event));
        }

        /**
         * Scans the collected reports every 20 ms for up to about 10 s without idling the looper,
         * and throws with the event log if no video report with a positive frame rate appeared.
         */
        QNStatisticsReport awaitVideoStatistics() throws InterruptedException {
            for (int i = 0; i < 500; i++) {
                for (QNStatisticsReport report : statistics) {
                    if (report.trackKind == QNTrackKind.VIDEO && report.frameRate > 0) {
                        return report;
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no video statistics: " + events);
        }
    }

    @Test
    public void twoUsersPublishSubscribeCountMuteAndLeave() throws Exception {
        Servers.ensureStarted();
        Side lecturer = new Side(LECTURER);
        Side garden = new Side(GARDEN);
        // Both sides must be CONNECTED before publishLocal is called.
        lecturer.await("onStateChanged [CONNECTED]");
        garden.await("onStateChanged [CONNECTED]");

        lecturer.core.publishLocal();
        garden.core.publishLocal();
        lecturer.await("onLocalPublished");
        garden.await("onLocalPublished");
        lecturer.await("onSubscribed [" + GARDEN + "]");
        garden.await("onSubscribed [" + LECTURER + "]");
        // The awaited string fixes the stream owner and all four flags as the engine reports them.
        garden.await("onRemoteStreamAdded [" + LECTURER + ", true, true, false, false]");

        // Statistics are requested for the lecturer's own user id.
        lecturer.core.setStatisticsEnabled(LECTURER, true, 500);
        // An all-zero NV21 frame of 115200 bytes, matching 320x240.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        // 25 frames 60 ms apart, about 1.5 s, each stamped with System.nanoTime.
        for (int i = 0; i < 25; i++) {
            lecturer.core.inputVideoFrame(nv21, 320, 240, 0, System.nanoTime());
            Thread.sleep(60);
        }
        QNStatisticsReport video = lecturer.awaitVideoStatistics();
        assertEquals(LECTURER, video.userId);
        assertEquals(320, video.width);
        assertEquals(240, video.height);
        assertTrue(video.videoBitrate > 0);

        // Only audio is muted, and the garden side gets the lecturer's id with true, false.
        lecturer.core.setAudioMuted(true);
        garden.await("onRemoteMute [" + LECTURER + ", true, false]");

        // After the garden user disconnects, the lecturer hears it leave and the garden side
        // returns to IDLE.
        garden.core.disconnect();
        lecturer.await("onRemoteUserLeaved [" + GARDEN + "]");
        garden.await("onStateChanged [IDLE]");
        lecturer.core.disconnect();
        lecturer.core.destroy();
        garden.core.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownStreamIsNotTakenForARemoteOneAfterLeavingAndJoiningAgain() throws Exception {
        Servers.ensureStarted();
        Side lecturer = new Side(LECTURER);
        lecturer.await("onStateChanged [CONNECTED]");
        lecturer.core.publishLocal();
        lecturer.await("onLocalPublished");
        lecturer.core.leaveRoom();
        // Clearing the log makes the next await match the second CONNECTED, not the first.
        lecturer.events.clear();
        lecturer.core.joinRoom(RoomTokens.sign(RoomTokens.APP_ID, "1", LECTURER));
        lecturer.await("onStateChanged [CONNECTED]");
        lecturer.core.disconnect();
        lecturer.await("onStateChanged [IDLE]");
        // Leaves time for late callbacks to arrive before the log is checked for their absence.
        Thread.sleep(300);
        assertFalse(lecturer.events.toString(), lecturer.events.contains("onRemoteStreamRemoved [" + LECTURER + "]"));
        lecturer.core.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qosBatchIsPostedOnceWhenALeaveFollowsAThresholdFlush() throws Exception {
        Servers.ensureStarted();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Auto-flushing, so printed lines reach the buffer without an explicit flush.
        System.setOut(new PrintStream(log, true));
        try {
            for (int i = 0; i < 10; i++) {
                // All ten reports use code 20100 and differ only in their message.
                QosManager.getInstance().reportError(20100, "qos test " + i);
            }
            QosManager.getInstance().reportLeave(0);
            for (int i = 0; i < 250 && !log.toString().contains("qos test 0"); i++) {
                Thread.sleep(20);
            }
            Thread.sleep(500);
        } finally {
            // Restored in finally, so later tests print to the real stream even if this one fails.
            System.setOut(out);
        }
        List<String> reports = new ArrayList<>();
        for (String line : log.toString().split("\n")) {
            if (line.startsWith("[qos] ")) {
                // Any "[qos] " line printed twice fails the test.
                assertFalse("posted twice: " + line, reports.contains(line));
                reports.add(line);
            }
        }
        // At least one posted line must carry the first error.
        assertTrue(log.toString(), reports.toString().contains("qos test 0"));
    }
}
