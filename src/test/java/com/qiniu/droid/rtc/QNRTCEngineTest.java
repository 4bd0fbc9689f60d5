/*
 * Runs a two-user room session through QNRTCEngine, each user held by a Side. Each Side's engine
 * listener is a dynamic proxy that turns every callback into a string in its events list. It also
 * acts on some callbacks: it publishes the tracks once the room is CONNECTED and binds a window to
 * each subscribed video track. The test waits for exact event strings, then pushes blank frames
 * until a video statistics report with a nonzero frame rate arrives. It then mutes the lecturer's
 * audio, checks that the garden side hears of it, and tears both engines down.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.RoomTokens;
import stubserver.Servers;

/**
 * A room session through QNRTCEngine, each side driven as LivingActivity drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class QNRTCEngineTest {
    /**
     * Both ids are signed into room "1" in Side, so the two engines meet in the same room.
     */
    private static final String LECTURER = "lecturer_camera_1";
    private static final String GARDEN = "gardenuser_camera_2";

    /** One user's engine with a pushed video track and an audio track; its listener records. */
    static class Side {
        /**
         * Copy-on-write lists, so await can search this one while listener callbacks append to it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<QNStatisticsReport> statistics = new CopyOnWriteArrayList<>();
        /**
         * Render target that record binds to each video track named in an onSubscribed callback.
         */
        final QNSurfaceView remoteView = new QNSurfaceView(RuntimeEnvironment.getApplication());
        /**
         * Published when the room reaches CONNECTED; video is added before audio, which gives the
         * awaited "onLocalPublished [VIDEO, AUDIO]".
         */
        final List<QNTrackInfo> publishedTracks = new ArrayList<>();
        final QNRTCEngine engine;
        final QNTrackInfo videoTrack;
        final QNTrackInfo audioTrack;
        final String userId;

        Side(String userId) {
            this.userId = userId;
            // 320x240 is used for both encoding and preview, and the statistics assertions in the
            // test expect exactly this size.
            QNVideoFormat format = new QNVideoFormat(320, 240, 20);
            QNRTCSetting setting = new QNRTCSetting().setCameraID(QNRTCSetting.CAMERA_FACING_ID.ANY)
                    .setHWCodecEnabled(false).setMaintainResolution(false)
                    .setVideoEncodeFormat(format).setVideoPreviewFormat(format);
            // Every listener method is routed to record and answers null.
            engine = QNRTCEngine.createEngine(RuntimeEnvironment.getApplication(), setting,
                    (QNRTCEngineEventListener) Proxy.newProxyInstance(QNRTCEngineEventListener.class.getClassLoader(),
                            new Class<?>[]{QNRTCEngineEventListener.class}, (proxy, method, args) -> {
                                record(method.getName(), args);
                                return null;
                            }));
            // Without auto-subscribe no onSubscribed would come, because the test never subscribes
            // explicitly.
            engine.setAutoSubscribe(true);
            // An external video source gets its frames only from pushVideoBuffer, which the test
            // calls with its own blank frames.
            videoTrack = engine.createTrackInfoBuilder().setSourceType(QNSourceType.VIDEO_EXTERNAL)
                    .setMaster(true).create();
            audioTrack = engine.createTrackInfoBuilder().setSourceType(QNSourceType.AUDIO)
                    .setBitrate(64000).setMaster(true).create();
            publishedTracks.add(videoTrack);
            publishedTracks.add(audioTrack);
            // Only joins here; publishing waits for the CONNECTED state in record.
            engine.joinRoom(RoomTokens.sign(RoomTokens.APP_ID, "1", userId));
        }

        /** What LivingActivity does in its callbacks, then the call as "name arg [TRACK ...]". */
        private void record(String name, Object[] args) {
            // Builds e.g. "onSubscribed lecturer_camera_1 [AUDIO, VIDEO]"; a muted track is
            // written as "AUDIO muted".
            StringBuilder event = new StringBuilder(name);
            for (Object arg : args) {
                // List arguments are taken to hold only QNTrackInfo, each rendered by its kind and
                // mute flag.
                if (arg instanceof List) {
                    List<String> tracks = new ArrayList<>();
                    for (Object item : (List<?>) arg) {
                        QNTrackInfo track = (QNTrackInfo) item;
                        tracks.add(track.getTrackKind() + (track.isMuted() ? " muted" : ""));
                        if (name.equals("onSubscribed") && track.getTrackKind() == QNTrackKind.VIDEO) {
                            engine.setRenderWindow(track, remoteView);
                        }
                    }
                    arg = tracks;
                } else if (arg instanceof QNStatisticsReport) {
                    statistics.add((QNStatisticsReport) arg);
                } else if (arg == QNRoomState.CONNECTED) {
                    engine.publishTracks(publishedTracks);
                }
                event.append(' ').append(arg);
            }
            events.add(event.toString());
        }

        /**
         * Polls up to 500 times at 20 ms, about 10 s plus looper time, and runs the tasks queued
         * on the main looper on each pass. The match is on the whole string, so argument order and
         * format must agree exactly.
         */
        void await(String event) throws InterruptedException {
            for (int i = 0; i < 500 && !events.contains(event); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(userId + " waits for " + event + ", heard " + events, events.contains(event));
        }
    }

    @Test
    public void twoEnginesPublishSubscribeCountMuteAndLeave() throws Exception {
        Servers.ensureStarted();
        // The lecturer publishes before the garden user exists, so the garden side learns of the
        // lecturer's tracks on joining.
        Side lecturer = new Side(LECTURER);
        lecturer.await("onLocalPublished [VIDEO, AUDIO]");
        // The lecturer's stream is in the room when the garden user joins; the garden user's stream
        // is published to the lecturer afterwards.
        Side garden = new Side(GARDEN);
        garden.await("onLocalPublished [VIDEO, AUDIO]");
        // Remote tracks are listed audio first, unlike the local publish order.
        garden.await("onSubscribed " + LECTURER + " [AUDIO, VIDEO]");
        lecturer.await("onSubscribed " + GARDEN + " [AUDIO, VIDEO]");
        // The lecturer must hear the garden user publish before subscribing to it.
        assertTrue(lecturer.events.indexOf("onRemotePublished " + GARDEN + " [AUDIO, VIDEO]")
                < lecturer.events.indexOf("onSubscribed " + GARDEN + " [AUDIO, VIDEO]"));

        lecturer.engine.enableStatistics();
        QNVideoFrame frame = new QNVideoFrame();
        frame.width = 320;
        frame.height = 240;
        // 320*240*3/2 = 115200 bytes: a 76800-byte luma plane plus two 19200-byte quarter-size
        // chroma planes.
        frame.buffer = new byte[320 * 240 * 3 / 2];
        QNStatisticsReport video = null;
        // Up to 200 pushes 50 ms apart, about 10 s, and stops as soon as a report qualifies.
        for (int i = 0; i < 200 && video == null; i++) {
            // Converts wall-clock milliseconds to the nanoseconds the frame expects; 1 ms is
            // 1000000 ns.
            frame.timestampNs = System.currentTimeMillis() * 1000000;
            lecturer.engine.pushVideoBuffer(lecturer.videoTrack.getTrackId(), frame);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            for (QNStatisticsReport report : lecturer.statistics) {
                // Keeps the last report seen that is for video with a positive frame rate.
                video = QNTrackKind.VIDEO.equals(report.trackKind) && report.frameRate > 0 ? report : video;
            }
        }
        // If no report qualified in the loop, video is still null here and this line throws a
        // NullPointerException.
        assertEquals(LECTURER, video.userId);
        assertEquals(320, video.width);
        assertEquals(240, video.height);
        assertTrue(video.videoBitrate > 0);

        // The mute flag is set on the track before muteTracks. record reads isMuted, so this flag
        // is what gives "AUDIO muted".
        lecturer.audioTrack.setMuted(true);
        lecturer.engine.muteTracks(Collections.singletonList(lecturer.audioTrack));
        garden.await("onRemoteUserMuted " + LECTURER + " [AUDIO muted, VIDEO]");

        // The garden user leaves first so the lecturer's engine is still in the room to report it.
        garden.engine.leaveRoom();
        lecturer.await("onRemoteUserLeft " + GARDEN);
        garden.engine.destroy();
        lecturer.engine.leaveRoom();
        lecturer.engine.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
