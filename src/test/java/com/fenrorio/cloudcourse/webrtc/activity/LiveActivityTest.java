/*
 * Drives LiveActivity and ScreenCaptureActivity under Robolectric, using the login and roomIntent
 * helpers of LivingActivityTest to reach a course and build the screen's intent. A
 * LivingActivityTest.Peer joined to the same room acts as the garden user, and its recorded event
 * strings show what the screen publishes and when it leaves. The teardown order matters: the
 * controller is destroyed before onRemoteUserLeft is awaited, and the peer leaves last so it is
 * still in the room to see that.
 */
package com.fenrorio.cloudcourse.webrtc.activity;

import static com.fenrorio.cloudcourse.webrtc.activity.LivingActivityTest.allowCamera;
import static com.fenrorio.cloudcourse.webrtc.activity.LivingActivityTest.awaitFrames;
import static com.fenrorio.cloudcourse.webrtc.activity.LivingActivityTest.click;
import static com.fenrorio.cloudcourse.webrtc.activity.LivingActivityTest.login;
import static com.fenrorio.cloudcourse.webrtc.activity.LivingActivityTest.roomIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fenrorio.cloudcourse.AppHost;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Servers;

/**
 * The other two room screens, LiveActivity and ScreenCaptureActivity, started with the intent the
 * course list gives; a garden user's engine session in the room sees what they publish.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    /**
     * The stub servers must be up before login calls the API, and permissions must be granted
     * before a test builds its screen with setup().
     */
    @Before
    public void setUp() {
        Servers.ensureStarted();
        AppHost.grantPermissions();
    }

    @Test
    public void liveActivityPublishesCameraAndShowsGardenUser() throws Exception {
        // login fills AppUtils.userInfo, which roomIntent reads for the token and group name, so
        // it has to come first.
        CourseBean course = login("13800000002", 103);
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class,
                roomIntent(LiveActivity.class, course, "camera")).setup();
        LiveActivity activity = controller.get();
        // allowCamera runs on every poll because the USB camera dialog can appear at any time
        // before frames arrive.
        AppHost.waitFor("camera frames", () -> {
            allowCamera();
            return activity.hasPreviewFrame && activity.isJoined;
        });
        // Exactly one CONNECTING line means the screen started joining the room only once during
        // setup and the wait above.
        assertEquals(1, ShadowLog.getLogsForTag("LiveActivity").stream()
                .filter(line -> line.msg.equals("onRoomStateChanged:CONNECTING")).count());
        LivingActivityTest.Peer garden = new LivingActivityTest.Peer("103", "gardenuser_camera_904");
        // The peer subscribing to both an audio and a video track shows that the screen published
        // its camera and microphone.
        garden.await("onSubscribed lecturer_camera_2 [AUDIO, VIDEO]");
        awaitFrames(activity.rtcEngine, "gardenuser_camera_904", activity.normalCameraView.getQNSurfaceView());

        click(activity, R.id.cbx_fullScreen);
        // assertSame checks that the same view instance is moved into the full screen layout and
        // then back into the normal one.
        assertSame(activity.normalCameraView, activity.fullScreenLayout.getChildAt(0));
        click(activity, R.id.btn_exitFullScreen);
        assertSame(activity.normalCameraView, activity.normalLayout.getChildAt(0));

        // Destroying the screen should take it out of the room; the peer sees this before its own
        // engine leaves.
        controller.pause().stop().destroy();
        garden.await("onRemoteUserLeft lecturer_camera_2");
        garden.leave();
    }

    @Test
    public void gardenUsersSmallViewShowsTheRemoteSide() throws Exception {
        CourseBean course = login("13900000002", 103);
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class,
                roomIntent(LiveActivity.class, course, "camera")).setup();
        // Only the setup state is checked here, so no peer is needed.
        assertEquals(View.VISIBLE, controller.get().smallCameraView.getRemoteQNSurfaceView().getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void screenShareStarts() throws Exception {
        CourseBean course = login("13800000001", 101);
        ActivityController<ScreenCaptureActivity> controller = Robolectric.buildActivity(ScreenCaptureActivity.class,
                roomIntent(ScreenCaptureActivity.class, course, "screen")).setup();
        ScreenCaptureActivity activity = controller.get();
        // The system asks the user and answers that the capture is allowed.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answering the capture request with RESULT_OK lets the capture start, after which the
        // connected toast is awaited.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        String connected = activity.getString(R.string.connected_to_room);
        AppHost.waitFor("connected", () -> ShadowToast.showedToast(connected));

        LivingActivityTest.Peer garden = new LivingActivityTest.Peer("101", "gardenuser_camera_904");
        garden.await("onSubscribed lecturer_screen_1 [AUDIO, VIDEO]");
        controller.pause().stop().destroy();
        garden.await("onRemoteUserLeft lecturer_screen_1");
        garden.leave();
    }
}
