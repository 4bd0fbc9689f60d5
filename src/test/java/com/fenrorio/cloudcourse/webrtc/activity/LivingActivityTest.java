/*
 * Exercises LivingActivity, the live room with its chat, against the stub servers running in this
 * JVM. The static helpers log in through ApiClient, build the intent the course list would give,
 * and wait until the screen is in the room. Peer joins the same room as a second engine session
 * and turns its listener calls into strings that the tests wait on. login must run before
 * roomIntent and lecturer(), because it fills AppUtils.userInfo and both of them read it. No media
 * crosses the network, so awaitFrames pushes a blank frame straight into the engine's window for a
 * remote user. Each test destroys its controller before letting its peer or admin session leave.
 */
package com.fenrorio.cloudcourse.webrtc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.lx.commlib.TaskRegistry;
import com.fenrorio.cloudcourse.AppHost;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.api.ApiClient;
import com.fenrorio.cloudcourse.webrtc.api.ApiResponse;
import com.fenrorio.cloudcourse.webrtc.api.LoginPrefs;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;
import com.fenrorio.cloudcourse.webrtc.entity.UserInfoBean;
import com.fenrorio.cloudcourse.webrtc.fragment.ChatListFragment;
import com.fenrorio.cloudcourse.webrtc.fragment.ChatMembersFragment;
import com.google.gson.JsonElement;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCEngineEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRoomEventListener;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.core.RTCManagerCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.voiceengine.WebRtcAudioTrack;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stubserver.RoomTokens;
import stubserver.Servers;

/**
 * The live room (LivingActivity with its chat) as a user meets it; the other people in the room are
 * an engine session and a chat client of the replacement servers.
 */
@RunWith(RobolectricTestRunner.class)
public class LivingActivityTest {

    /** Another member of the room: publishes pushed frames and audio, records what it hears. */
    static class Peer {
        /**
         * Listener callbacks can arrive on engine threads while the test thread reads the list in
         * await, so a copy-on-write list is used.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final QNRTCEngine engine;
        /**
         * The external source means the peer needs no camera. Its frames are never pushed, and it
         * is published together with a new audio track once the peer is connected.
         */
        final QNTrackInfo video;

        Peer(String room, String userId) {
            // The proxy sends every listener method, whatever its name, to heard and returns null,
            // so each callback is recorded without an implementation per method.
            engine = QNRTCEngine.createEngine(RuntimeEnvironment.getApplication(), new QNRTCSetting(),
                    (QNRTCEngineEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{QNRTCEngineEventListener.class}, (proxy, method, args) -> {
                                heard(method.getName(), args);
                                return null;
                            }));
            // Auto-subscribe makes the peer take whatever the screen publishes, which produces the
            // onSubscribed events the tests await.
            engine.setAutoSubscribe(true);
            video = engine.createTrackInfoBuilder().setSourceType(QNSourceType.VIDEO_EXTERNAL).create();
            // The token is signed in the test for this room and user id. Joining completes
            // asynchronously, and publishing happens later in heard.
            engine.joinRoom(RoomTokens.sign(RoomTokens.APP_ID, room, userId));
        }

        private void heard(String name, Object[] args) {
            // Builds the event as the method name followed by each argument. For example, the user
            // id "lecturer_camera_2" and a track list give "onSubscribed lecturer_camera_2 [AUDIO,
            // VIDEO]".
            StringBuilder event = new StringBuilder(name);
            for (Object arg : args) {
                // A track list is replaced by its kinds, with " muted" added to each muted track.
                // A muted audio track followed by a video track prints as [AUDIO muted, VIDEO], so
                // the order of the tracks has to match the awaited string.
                if (arg instanceof List) {
                    List<String> kinds = new ArrayList<>();
                    for (Object track : (List<?>) arg) {
                        kinds.add(((QNTrackInfo) track).getTrackKind() + (((QNTrackInfo) track).isMuted() ? " muted" : ""));
                    }
                    arg = kinds;
                } else if (arg == QNRoomState.CONNECTED) {
                    engine.publishTracks(Arrays.asList(video,
                            engine.createTrackInfoBuilder().setSourceType(QNSourceType.AUDIO).create()));
                }
                event.append(' ').append(arg);
            }
            events.add(event.toString());
        }

        void await(String event) {
            try {
                // The event string has to match exactly. On timeout the message lists every event
                // heard, which shows a spelling or ordering mismatch.
                AppHost.waitFor(event, () -> events.contains(event));
            } catch (AssertionError e) {
                throw new AssertionError(e.getMessage() + ", heard " + events);
            }
        }

        void leave() {
            // The peer leaves the room before its engine is destroyed.
            engine.leaveRoom();
            engine.destroy();
        }
    }

    @Before
    public void setUp() {
        Servers.ensureStarted();
        AppHost.grantPermissions();
        // Screens of earlier tests in this JVM may still hold their task keys.
        synchronized (TaskRegistry.tasks) {
            // The list is cleared while holding its own lock, as JobTest does.
            TaskRegistry.tasks.clear();
        }
    }

    /** Logs in as the app does and returns the user's current course with the given id. */
    static CourseBean login(String mobile, int courseId) throws Exception {
        ApiClient api = ApiClient.getInstance();
        ApiResponse res = api.login(mobile, "123456");
        // The first data element's "userinfo" object becomes AppUtils.userInfo, the same static
        // the app and roomIntent read. Its token then selects the course index for the user's
        // group.
        AppUtils.userInfo = AppUtils.fromJson(res.getData().get(0).getAsJsonObject().get("userinfo").toString(), UserInfoBean.class);
        String token = AppUtils.userInfo.getToken();
        ApiResponse list = lecturer() ? api.lecturerIndex(token) : api.gardenUserIndex(token);
        // Returns the first row whose id matches. The course must appear in that user's index;
        // otherwise the helper fails with an AssertionError.
        for (JsonElement row : list.getData().get(0).getAsJsonObject().getAsJsonArray("row")) {
            CourseBean course = AppUtils.fromJson(row.toString(), CourseBean.class);
            if (course.getId() == courseId) {
                return course;
            }
        }
        throw new AssertionError("no course " + courseId);
    }

    static boolean lecturer() {
        // Only this exact group name counts as a lecturer. Any other name, including null, selects
        // the garden user endpoints.
        return "讲师组".equals(AppUtils.userInfo.getGroupname());
    }

    /** The intent the course list gives a room screen, with the room token from the API. */
    static Intent roomIntent(Class<?> type, CourseBean course, String action) throws Exception {
        ApiClient api = ApiClient.getInstance();
        String token = AppUtils.userInfo.getToken();
        // The course id is sent as a string, and the action ("camera" or "screen") decides which
        // room user the token is for. This needs login to have run, because userInfo is read here.
        ApiResponse res = lecturer() ? api.lecturerRoomToken(token, "" + course.getId(), action)
                : api.gardenUserRoomToken(token, "" + course.getId(), action);
        return new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("groupName", AppUtils.userInfo.getGroupname())
                .putExtra("course", course)
                .putExtra("roomToken", res.getData().get(0).getAsJsonObject().get("roomToken").getAsString());
    }

    /** The user allows the USB camera when asked (the answer is kept for the process). */
    static void allowCamera() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is matched by its message, so other dialogs, such as the resolution pickers,
        // are left alone. Because it clicks only while that dialog is showing, it can be called on
        // every poll.
        if (dialog != null && dialog.isShowing()
                && "允许应用访问 USB 摄像头吗？".equals(shadowOf(dialog).getMessage().toString())) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** Waits until the room screen has its camera and is in the room. */
    static LivingActivity awaitRoom(LivingActivity activity) {
        // There are two waits in order: the camera first, answering the USB dialog on each poll,
        // then the connected toast.
        AppHost.waitFor("camera", () -> {
            allowCamera();
            return activity.cameraReady;
        });
        String connected = activity.getString(R.string.connected_to_room);
        // Only the latest toast is compared, so if another toast follows the connected one, this
        // wait does not pass.
        AppHost.waitFor("connected", () -> connected.equals(ShadowToast.getTextOfLatestToast()));
        return activity;
    }

    /** Starts the room screen the app asked for, as the system would, and waits until it is in the room. */
    static ActivityController<LivingActivity> started() {
        Intent[] intent = {null};
        // Takes whatever activity the app asked for next and builds it as LivingActivity without
        // checking its type. The caller must know that the room screen is the next one asked for.
        AppHost.waitFor("room screen started", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        ActivityController<LivingActivity> controller = Robolectric.buildActivity(LivingActivity.class, intent[0]).setup();
        awaitRoom(controller.get());
        return controller;
    }

    /**
     * The network's part (no media crosses it): a frame of the user's video reaches the window the
     * engine keeps for that user, while the test waits for the view to have frames.
     */
    static void awaitFrames(QNRTCEngine engine, String userId, QNSurfaceView view) throws Exception {
        // The engine's private remoteWindows map is read by reflection; it holds one video sink
        // per remote user id.
        Field field = QNRTCEngine.class.getDeclaredField("remoteWindows");
        field.setAccessible(true);
        Map<?, ?> windows = (Map<?, ?>) field.get(engine);
        AppHost.waitFor(userId + " frames in the view", () -> {
            // The window is null until the engine has subscribed to that user, so the poll keeps
            // trying. Each try pushes one 320×240 NV21 frame: 320×240 = 76800 luma bytes plus half
            // that for chroma, which gives 115200 bytes.
            VideoSink window = (VideoSink) windows.get(userId);
            if (window != null) {
                window.onFrame(new VideoFrame(new NV21Buffer(new byte[320 * 240 * 3 / 2], 320, 240, null), 0, 0));
            }
            return view.getFrameCount() > 0;
        });
    }

    /** Row i of a chat list as the RecyclerView would show it. */
    static View row(Fragment fragment, int i) {
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        // View type 0 is used for every position, and the returned view is a new one rather than
        // the row on screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, i);
        return holder.itemView;
    }

    static int rows(Fragment fragment) {
        return ((RecyclerView) fragment.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    static void click(View root, int id) {
        // The result of performClick is not checked, unlike the click helper in JobTest.
        root.findViewById(id).performClick();
    }

    @Test
    public void lecturerEntersChatsMutesGoesFullScreenAndIsKickedOut() throws Exception {
        // This lecturer's user id in room 103 is lecturer_camera_2, the id the peer's events name
        // below.
        CourseBean course = login("13800000002", 103);
        ActivityController<LivingActivity> controller = Robolectric.buildActivity(LivingActivity.class,
                roomIntent(LivingActivity.class, course, "camera")).setup();
        LivingActivity activity = awaitRoom(controller.get());
        assertEquals(course.getContent(), text(activity.getWindow().getDecorView(), R.id.tv_roomTitle));
        assertEquals("李老师", text(activity.getWindow().getDecorView(), R.id.tv_nickname));
        // The barcode is drawn as a bitmap, and its width is compared with the asserted value.
        assertEquals(94, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_barcode)).getDrawable()).getBitmap().getWidth());

        // The garden user's side receives the camera and the microphone; its camera shows here.
        Peer garden = new Peer("103", "gardenuser_camera_904");
        garden.await("onSubscribed lecturer_camera_2 [AUDIO, VIDEO]");
        awaitFrames(activity.rtcEngine, "gardenuser_camera_904", activity.findViewById(R.id.remote_view));

        click(activity, R.id.cbx_mic_mute);
        // Muting the microphone shows up at the peer as a muted audio track, while video stays
        // live.
        garden.await("onRemoteUserMuted lecturer_camera_2 [AUDIO muted, VIDEO]");
        click(activity, R.id.cbx_volume_mute);
        // Volume mute is checked through WebRtcAudioTrack's private static speakerMute field,
        // which is read with get(null).
        Field speakerMute = WebRtcAudioTrack.class.getDeclaredField("speakerMute");
        speakerMute.setAccessible(true);
        assertEquals(true, speakerMute.get(null));

        View remote = activity.findViewById(R.id.remote_view);
        // The normal size is recorded so it can be compared after leaving full screen. run(100)
        // lets the layout pass happen on the main looper.
        int width = remote.getWidth();
        int height = remote.getHeight();
        click(activity, R.id.cbx_fullScreen);
        AppHost.run(100);
        assertEquals(activity.screenWidth, remote.getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_exitFullScreen).getVisibility());
        // The user leaves the app and comes back before leaving full screen.
        controller.pause().stop().start().resume();
        AppHost.run(100);
        click(activity, R.id.btn_exitFullScreen);
        AppHost.run(100);
        // The view gets back its original size even though pause, stop, start and resume came in
        // between.
        assertEquals(width, remote.getWidth());
        assertEquals(height, remote.getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_exitFullScreen).getVisibility());

        // Chat: the overlay goes once connected; a member of the web chat comes, writes and goes.
        View overlay = activity.findViewById(R.id.connect_chat_loading_rl);
        AppHost.waitFor("chat connected", () -> overlay.getVisibility() == View.GONE);
        List<Fragment> tabs = activity.getSupportFragmentManager().findFragmentById(R.id.chat_fl).getChildFragmentManager().getFragments();
        // The order of the tabs is not fixed, so each fragment is picked by its type at index 0 or
        // 1. This relies on there being exactly two tabs.
        Fragment chat = tabs.get(tabs.get(0) instanceof ChatListFragment ? 0 : 1);
        Fragment members = tabs.get(tabs.get(0) instanceof ChatMembersFragment ? 0 : 1);
        // The chat list's view is made anew while the fragment stays.
        chat.getFragmentManager().beginTransaction().detach(chat).commitNow();
        chat.getFragmentManager().beginTransaction().attach(chat).commitNow();
        WebSocket web = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://live.example/chatroom/chat").build(),
                new WebSocketListener() {
                });
        // intoRoom names room 103, so the member list grows from the lecturer alone to 2 rows, and
        // the first chat row is a system message.
        web.send("{\"action\":\"intoRoom\",\"data\":{\"avatar\":\"\",\"nickname\":\"彩虹幼儿园\",\"userId\":\"4\",\"roomId\":\"103\"}}");
        AppHost.waitFor("member joined", () -> rows(members) == 2);
        assertEquals("彩虹幼儿园", text(row(members, 1), R.id.chat_member_name_tv));
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.system_msg_ll).getVisibility());
        // The message becomes the second chat row, shown as another person's message with the
        // sender's nickname.
        web.send("{\"action\":\"sendMessage\",\"data\":{\"message\":\"老师好\"}}");
        AppHost.waitFor("message", () -> rows(chat) == 2);
        View message = row(chat, 1);
        assertEquals(View.VISIBLE, message.findViewById(R.id.other_msg_ll).getVisibility());
        assertEquals("彩虹幼儿园", text(message, R.id.other_msg_user_name_tv));
        assertEquals("老师好", text(message, R.id.other_msg_tv));
        // Closing with code 1000 removes the web member, so only the lecturer's row is left.
        web.close(1000, null);
        AppHost.waitFor("member left", () -> rows(members) == 1);
        assertEquals("李老师", text(row(members, 0), R.id.chat_member_name_tv));

        // An administrator's session removes the lecturer from the room.
        RTCManagerCore admin = new RTCManagerCore();
        admin.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), null);
        // Every room callback is proxied. The null check skips callbacks without arguments, and
        // the kick is sent whenever the first argument is CONNECTED.
        admin.setRoomEventListener((QNRoomEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{QNRoomEventListener.class}, (proxy, method, args) -> {
                    if (args != null && args[0] == QNRoomState.CONNECTED) {
                        admin.kickUser("lecturer_camera_2");
                    }
                    return null;
                }));
        admin.joinRoom(RoomTokens.sign(RoomTokens.APP_ID, "103", "admin"));
        String kicked = activity.getString(R.string.kicked_by_admin);
        // showedToast matches any toast shown so far, not just the latest, so later toasts cannot
        // hide this one.
        AppHost.waitFor("kicked out", () -> ShadowToast.showedToast(kicked));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        admin.disconnect();
        admin.destroy();
        garden.leave();
    }

    @Test
    public void gardenUserSeesLecturerCountsStatisticsAndLeaves() throws Exception {
        CourseBean course = login("13900000001", 101);
        Peer lecturer = new Peer("101", "lecturer_camera_901");
        // The lecturer peer publishes before the screen joins, so the garden user's screen finds a
        // publisher already in the room.
        lecturer.await("onLocalPublished [VIDEO, AUDIO]");
        ActivityController<LivingActivity> controller = Robolectric.buildActivity(LivingActivity.class,
                roomIntent(LivingActivity.class, course, "camera")).setup();
        LivingActivity activity = awaitRoom(controller.get());
        awaitFrames(activity.rtcEngine, "lecturer_camera_901", activity.findViewById(R.id.remote_view));
        lecturer.await("onSubscribed gardenuser_camera_3 [AUDIO, VIDEO]");

        click(activity, R.id.cbx_showLog);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_log).getVisibility());
        // The pattern [1-9]\d* rejects 0 and leading zeros. For example, "视频帧率：15 帧" matches and
        // "视频帧率：0 帧" does not, so the wait lasts until statistics report real traffic.
        AppHost.waitFor("statistics", () -> text(activity.getWindow().getDecorView(), R.id.tv_frameRate).matches("视频帧率：[1-9]\\d* 帧")
                && text(activity.getWindow().getDecorView(), R.id.tv_videoBitrate).matches("视频码率：[1-9]\\d* kbps"));
        assertEquals("视频分辨率：640 * 480", text(activity.getWindow().getDecorView(), R.id.tv_resolution));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.tv_audioBitrate).startsWith("音频码率："));

        click(activity, R.id.iv_back);
        // Pressing back finishes the screen; after destroy, the lecturer peer sees the garden user
        // leave.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        lecturer.await("onRemoteUserLeft gardenuser_camera_3");
        lecturer.leave();
    }

    @Test
    public void resolutionChangeReentersTheRoom() throws Exception {
        CourseBean course = login("13800000001", 101);
        // The main screen is built directly; login above has already filled userInfo for it.
        LiveInfoActivity main = Robolectric.buildActivity(LiveInfoActivity.class).setup().get();
        ListView list = main.findViewById(R.id.fragment_course_listview);
        int[] row = {-1};
        AppHost.waitFor("course open", () -> {
            // Scans the rows from last to first for this course with its avalible flag set. row[0]
            // keeps the matching index, or -1 when none matches yet, and then the wait polls
            // again.
            for (row[0] = list.getCount() - 1; row[0] >= 0; row[0]--) {
                CourseBean shown = (CourseBean) list.getItemAtPosition(row[0]);
                if (shown.getId() == course.getId() && shown.avalible) {
                    return true;
                }
            }
            return false;
        });
        // getView builds a new row view for that position. Clicking its go-in control makes the
        // app ask for the room screen that started() picks up.
        click(list.getAdapter().getView(row[0], null, list), R.id.item_course_now_goin);
        ActivityController<LivingActivity> first = started();
        assertEquals("640-480", text(first.get().getWindow().getDecorView(), R.id.tv_currentResolution));
        // A camera without the current size: OK without a pick keeps the size.
        first.get().showResolutionDialog(new String[]{"320-240", "1280-720"});
        AlertDialog unchanged = ShadowAlertDialog.getLatestAlertDialog();
        unchanged.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        // The latest dialog is still the same one, which shows that no confirmation dialog was
        // opened.
        assertSame(unchanged, ShadowAlertDialog.getLatestAlertDialog());

        click(first.get(), R.id.tv_currentResolution);
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the first size the screen offers. After OK, a confirmation asks whether to
        // re-enter the room.
        shadowOf(sizes).clickOnItem(0);
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更换摄像头分辨率需重新进入房间，是否继续？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertTrue(first.get().isFinishing());
        // Confirming finishes the screen and stores the new preview width before it is re-entered.
        assertEquals(320, LoginPrefs.getInstance().getPreviewWidth());
        first.pause().stop().destroy();
        // Delivers the first screen's result code to the main screen as the answer to its request.
        // This makes the main screen ask for the room screen again, which the second started()
        // then builds with 320-240.
        shadowOf(main).receiveResult(first.get().getIntent(), shadowOf(first.get()).getResultCode(), null);
        ActivityController<LivingActivity> second = started();
        assertEquals("320-240", text(second.get().getWindow().getDecorView(), R.id.tv_currentResolution));
        second.pause().stop().destroy();
    }
}
