/*
 * Robolectric tests that log a user in through the JobTest helpers and then drive the main screen.
 * They cover the header, the current and history course lists, entering a room, ending a course,
 * playback, log out, the back-to-exit rule, placeholder entries and the log socket. Course rows
 * are found by course id rather than by position, through position and row, because list order and
 * loading are part of what is checked. enteredRoom reads room entry from the next started
 * activity's intent and returns the token given by RoomTokens.verify for user checks. Many steps
 * wait on AppHost conditions because lists, images and the socket fill in over time.
 */
package com.fenrorio.cloudcourse.webrtc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenrorio.cloudcourse.AppHost;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.JobTest;
import com.fenrorio.cloudcourse.webrtc.api.LoginPrefs;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;
import com.fenrorio.cloudcourse.webrtc.fragment.CourseHistoryFragment;
import com.fenrorio.cloudcourse.webrtc.fragment.CourseNowFragment;
import com.fenrorio.cloudcourse.webrtc.service.SocketService;
import com.fenrorio.cloudcourse.webrtc.utils.DeviceIdUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import stubserver.RoomTokens;

/** The main screen: header, course lists, room entry, end course, playback, log out, exit (J12-J17, J28-J33). */
public class MainScreenJobsTest extends JobTest {

    /** J12: the header shows the user's nickname and avatar, cropped to a circle. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerShowsNicknameAndCircleCroppedAvatar() {
        LiveInfoActivity main = login(LECTURER);
        assertEquals("张老师", text(main, R.id.tv_nickname));
        ImageView avatar = main.findViewById(R.id.iv_avatar);
        // The loaded drawable is kept in a one-slot array because the wait's lambda cannot assign
        // a local variable.
        Drawable[] loaded = new Drawable[1];
        // The avatar is ready once the view holds a TransitionDrawable whose second layer, the
        // incoming image, is set.
        AppHost.waitFor("avatar", () -> avatar.getDrawable() instanceof TransitionDrawable
                && (loaded[0] = ((TransitionDrawable) avatar.getDrawable()).getDrawable(1)) != null);
        // The loaded image is drawn into an ARGB bitmap at its own size so that single pixels can
        // be read.
        Bitmap shown = Bitmap.createBitmap(loaded[0].getIntrinsicWidth(), loaded[0].getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        loaded[0].setBounds(0, 0, shown.getWidth(), shown.getHeight());
        loaded[0].draw(new Canvas(shown));
        // A transparent top-left corner shows the circle crop.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The centre pixel must have red above 180 and green below 90; its hex value serves as the
        // failure message.
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 180 && Color.green(centre) < 90);
    }

    /** J13, J14, J15: a lecturer sees own courses newest first, started ones open, and enters a room. */
    @Test
    public void lecturerSeesOwnCoursesNewestFirstAndEntersAStartedOne() throws Exception {
        LiveInfoActivity main = login(LECTURER);
        ListView list = courseList(main, CourseNowFragment.class);
        // Both courses must have rows before their order can be compared.
        AppHost.waitFor("courses", () -> row(list, 101) != null && row(list, 102) != null);
        // The later course 102 sits above 101.
        assertTrue(position(list, 102) < position(list, 101));
        View future = row(list, 102);
        assertEquals("课程培训：绘本阅读指导", text(future, R.id.item_course_now_name));
        assertEquals("培训老师：张老师", text(future, R.id.item_course_now_teacher));
        assertEquals("2036-09-01 09:00:00", text(future, R.id.item_course_now_time));
        // On course 102 a lecturer gets no start button but does get the end-course button; its
        // room button has the unable background, and performClick returns false because no click
        // listener ran.
        assertEquals(View.GONE, future.findViewById(R.id.item_course_now_start).getVisibility());
        assertEquals(View.VISIBLE, future.findViewById(R.id.item_course_now_close_course).getVisibility());
        assertFalse(future.findViewById(R.id.item_course_now_goin).performClick());
        assertEquals(R.drawable.bg_shape_course_unable,
                shadowOf(future.findViewById(R.id.item_course_now_goin).getBackground()).getCreatedFromResId());

        // The room button only works once the course item's avalible flag turns true, so the test
        // waits for it.
        AppHost.waitFor("course 101 open", () -> ((CourseBean) list.getItemAtPosition(position(list, 101))).avalible);
        click(row(list, 101), R.id.item_course_now_goin);
        JsonObject token = enteredRoom("讲师组", 101);
        assertEquals("lecturer_camera_1", token.get("userId").getAsString());
    }

    /** J13, J14, J16: a garden user sees the courses made for it with the start button, and enters a room. */
    @Test
    public void gardenUserSeesItsCoursesAndEntersAStartedOne() throws Exception {
        LiveInfoActivity main = login(GARDEN_USER);
        ListView list = courseList(main, CourseNowFragment.class);
        AppHost.waitFor("course 101 open", () -> row(list, 102) != null && row(list, 101) != null
                && ((CourseBean) list.getItemAtPosition(position(list, 101))).avalible);
        assertTrue(position(list, 102) < position(list, 101));
        View started = row(list, 101);
        // A garden user gets neither the room button nor the end-course button and enters through
        // the start button, which does nothing on course 102 before it starts.
        assertEquals(View.GONE, started.findViewById(R.id.item_course_now_goin).getVisibility());
        assertEquals(View.GONE, started.findViewById(R.id.item_course_now_close_course).getVisibility());
        assertFalse(row(list, 102).findViewById(R.id.item_course_now_start).performClick());
        click(started, R.id.item_course_now_start);
        JsonObject token = enteredRoom("园所用户", 101);
        assertEquals("gardenuser_camera_3", token.get("userId").getAsString());
    }

    /** J17, J28: a lecturer ends the only started course; the current list empties and it heads the history. */
    @Test
    public void lecturerEndsACourseAndFindsItInHistory() {
        // Course 105 is the only started course of this lecturer.
        LiveInfoActivity main = login("13800000003");
        ListView list = courseList(main, CourseNowFragment.class);
        AppHost.waitFor("course 105 open", () -> row(list, 105) != null
                && ((CourseBean) list.getItemAtPosition(position(list, 105))).avalible);
        click(row(list, 105), R.id.item_course_now_close_course);
        // Ending a course asks for confirmation in an AlertDialog, and the positive button sends
        // the request.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定结束课程？", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectToast("结束成功");
        // Once ended, the course leaves the current list, which becomes empty.
        AppHost.waitFor("course 105 gone", () -> list.getCount() == 0);

        // Switching to history loads a second list, where the ended course sits at position 0 and
        // is numbered 0001.
        click(main, R.id.tv_course_history);
        ListView history = courseList(main, CourseHistoryFragment.class);
        AppHost.waitFor("history", () -> row(history, 105) != null);
        assertEquals(0, position(history, 105));
        View ended = row(history, 105);
        assertEquals("0001", text(ended, R.id.course_history_xuhao));
        assertEquals("教师礼仪规范", text(ended, R.id.course_history_coursename));
        assertEquals("王老师", text(ended, R.id.course_history_teacher));
        assertEquals("彩虹幼儿园", text(ended, R.id.course_history_yuansuo));
        assertEquals("13900000002", text(ended, R.id.course_history_phone));
        assertEquals("赵老师", text(ended, R.id.course_history_lianxiren));
        assertEquals("2026-03-12 10:00:00", text(ended, R.id.course_history_time));
    }

    /** J28, J29: a history row's video opens the player, which plays the recorded class. */
    @Test
    public void historyVideoPlaysTheRecordedClass() {
        // Registers a 2000 ms media item with no preparation delay for this address, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://video-cloud.example/files/sample-class.mp4"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each created player's shadow is collected so its state and data source can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The app is given a connected Wi-Fi network as its active network before playback.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        LiveInfoActivity main = login(GARDEN_USER);
        click(main, R.id.tv_course_history);
        ListView history = courseList(main, CourseHistoryFragment.class);
        AppHost.waitFor("course 91", () -> row(history, 91) != null);
        click(row(history, 91), R.id.course_history_vedio);
        PlayActivity play = AppHost.waitForStart(PlayActivity.class);
        // The player screen gets the video's identifiers in a bundle under the data extra.
        Bundle data = play.getIntent().getBundleExtra("data");
        assertEquals("cc2019uu", data.getString("uuid"));
        assertEquals("vu91a7f3e2", data.getString("vuid"));
        assertEquals("pu01", data.getString("pu"));
        // Playback counts as started once the first created player reaches STARTED, and that
        // player holds the registered address.
        AppHost.waitFor("playing", () -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource("https://video-cloud.example/files/sample-class.mp4"),
                players.get(0).getDataSource());
    }

    /** J30: log out drops the saved login and the user, and opens the login screen as a new task. */
    @Test
    public void logoutDropsTheSavedLoginAndOpensTheLoginScreen() {
        // The saved login pre-fills the form, so the login button works without typing.
        LoginPrefs.getInstance().saveAutoLogin(true);
        LoginPrefs.getInstance().saveLogin(GARDEN_USER, PASSWORD);
        LoginActivity screen = loginScreen();
        click(screen, R.id.fragment_login_login);
        LiveInfoActivity main = mainScreen();
        click(main, R.id.tv_logout);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出登录吗？", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = AppHost.waitForStart(LoginActivity.class);
        // Masking with both flags checks that both are set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getIntent().getFlags()
                & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Log out clears the saved key and value but leaves the auto-login flag as it was; the
        // user's token is dropped and the new login screen's phone field is empty.
        assertEquals("", LoginPrefs.getInstance().getLoginInfo().getKey());
        assertEquals("", LoginPrefs.getInstance().getLoginInfo().getValue());
        assertTrue(LoginPrefs.getInstance().isAutoLogin());
        assertNull(AppUtils.userInfo.getToken());
        assertEquals("", text(login, R.id.fragment_login_phone));
    }

    /** J31: a second back within a second closes the main screen; a slower one only re-arms. */
    @Test
    public void secondBackWithinASecondClosesTheMainScreen() {
        LiveInfoActivity main = login(GARDEN_USER);
        // The first back, here the header's back arrow, only shows the exit toast.
        click(main, R.id.iv_back);
        expectToast("再按一次退出系统");
        // More than the one-second window passes, so the next back must not close the screen.
        AppHost.run(1100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        expectToast("再按一次退出系统");
        // A back right after the previous one closes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** J32: user info and hardware check only tell the user. */
    @Test
    public void placeholdersOnlyShowAToast() {
        LiveInfoActivity main = login(GARDEN_USER);
        // Both entries only show a toast and start no activity.
        click(main, R.id.layout_userInfo);
        expectToast("用户信息");
        click(main, R.id.tv_checkHardware);
        expectToast("暂未开发");
        assertNull(AppHost.startNext());
    }

    /** J33: the main screen's log socket logs the device in, then beats every 30 s. */
    @Test
    public void logSocketLogsInThenSendsHeartbeats() {
        LiveInfoActivity main = login(GARDEN_USER);
        // The server log is opened in try-with-resources, so it is closed even when a wait fails.
        try (ServerLog log = new ServerLog()) {
            SocketService service = AppHost.startService(SocketService.class);
            assertNotNull(service);
            // Group 1 is the connection name used again below, group 2 the 32-hex device uuid, and
            // groups 3 and 4 the hardware and software strings.
            Matcher login = log.await("\\[log\\] (\\S+) \\{\"method\":\"login\",\"id\":1,\"params\":\\{\"uuid\":\"([0-9a-f]{32})\","
                    + "\"hw\":\"([^\"]*)\",\"sw\":\"([^\"]*)\"},\"extra\":\\{}}");
            // The hardware string is the device model with a prefix; the software string joins the
            // Android release and the app version.
            assertEquals("CloudCourse_" + Build.MODEL, login.group(3));
            assertEquals("cloudCourse_Android" + Build.VERSION.RELEASE + "_1.0.0", login.group(4));
            // After 29 s the heartbeat must arrive on the same connection, which the quoted name
            // from group 1 pins down.
            AppHost.run(29000);
            log.await("\\[log\\] " + java.util.regex.Pattern.quote(login.group(1))
                    + " \\{\"method\":\"heartbeat\",\"id\":1,\"params\":\\{}}");
            // Destroying the service must close that connection, and the main screen stays open
            // throughout.
            service.onDestroy();
            log.await("\\[log\\] closed " + java.util.regex.Pattern.quote(login.group(1)));
        }
        assertFalse(main.isFinishing());
    }

    /** J33: the device id the log socket sends differs between devices. */
    @Test
    public void deviceIdDiffersBetweenDevices() {
        Context app = RuntimeEnvironment.getApplication();
        // Two different Android ids must give two different device ids.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a01d4e7b386");
        String first = DeviceIdUtils.getDeviceId(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a17e04c3b9d25f60");
        assertNotEquals(first, DeviceIdUtils.getDeviceId(app));
    }

    /** The room the course list started, with its extras; the room token names the user. */
    private static JsonObject enteredRoom(String group, int courseId) {
        // A one-slot array lets the wait's lambda keep the started intent.
        Intent[] room = new Intent[1];
        AppHost.waitFor("room start", () -> (room[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        // The room is LivingActivity, with the group name and course passed as extras and no
        // camera preview size extra.
        assertEquals(LivingActivity.class.getName(), room[0].getComponent().getClassName());
        assertEquals(group, room[0].getStringExtra("groupName"));
        assertEquals(courseId, ((CourseBean) room[0].getSerializableExtra("course")).getId());
        assertFalse(room[0].hasExtra("switchCameraPreviewSize"));
        JsonObject token = RoomTokens.verify(room[0].getStringExtra("roomToken"));
        // The token's roomName must be the course id as text.
        assertEquals("" + courseId, token.get("roomName").getAsString());
        return token;
    }

    /**
     * Scans the adapter items in order and returns the position of the course with this id, or -1
     * when the list does not hold it; rows not yet laid out are still found.
     */
    private static int position(ListView list, int courseId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((CourseBean) list.getItemAtPosition(i)).getId() == courseId) {
                return i;
            }
        }
        return -1;
    }

    /** The row shown for the course, or null. */
    private static View row(ListView list, int courseId) {
        // Adapter positions map to child views by subtracting the first visible position: position
        // 5 with first visible 2 gives child 3. A missing course gives -1, so the index is
        // negative and null is returned, as for rows scrolled off screen.
        int position = position(list, courseId) - list.getFirstVisiblePosition();
        return position < 0 || position >= list.getChildCount() ? null : list.getChildAt(position);
    }
}
