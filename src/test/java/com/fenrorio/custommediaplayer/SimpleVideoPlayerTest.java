/*
 * Plays a seeded video in SimpleVideoPlayer inside a small host activity, with Robolectric's
 * ShadowMediaPlayer doing the playback. setUp takes the first seeded video, checks the served file
 * begins like an MP4, registers it with the shadow as 2000 ms long, keeps each new player shadow
 * in media, turns the wifi check on and reports a wifi network. Each test wires the player as
 * start does (listener, controller, then the entity) and waits with await, since the lookup
 * answers on OkHttp's thread. Recorder keeps the listener's callbacks in order for the assertions.
 */
package com.fenrorio.custommediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenrorio.custommediaplayer.constants.ScreenStatus;
import com.fenrorio.custommediaplayer.entity.VideoEntity;
import com.fenrorio.custommediaplayer.interfs.IVideoListener;
import com.fenrorio.custommediaplayer.utils.VideoManager;
import com.fenrorio.custommediaplayer.view.controller.SimpleController;
import com.fenrorio.custommediaplayer.view.player.SimpleVideoPlayer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.Servers;

/** The player against the video cloud replacement, placed in an activity as PlayActivity places it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleVideoPlayerTest {
    /** A plain activity holding the player, 300 px high, and passing on pause and resume. */
    public static class HostActivity extends Activity {
        /**
         * Package-private, so tests reach the player after setup().
         */
        SimpleVideoPlayer player;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            player = new SimpleVideoPlayer(this, null);
            // A fixed 300 px height; the full-screen test checks the player returns to exactly 300
            // after going back to normal.
            root.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
            setContentView(root);
        }

        @Override
        protected void onPause() {
            super.onPause();
            // Forwarding here is what makes host.pause() pause the media, which the first test
            // checks as State.PAUSED.
            player.onPause();
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Likewise host.resume() restarts playback through this call.
            player.onResume();
        }
    }

    /** Records what the player reports. */
    static class Recorder implements IVideoListener {
        /**
         * One string per callback in call order, e.g. "fullscreen SCREEN_STATUS_FULL"; tests
         * compare the whole list, so any extra callback fails them.
         */
        final List<String> events = new ArrayList<>();

        public void onError(String msg) { events.add("error " + msg); }
        public void onComplete() { events.add("complete"); }
        public void onStartOrExitFullScreenPressed(ScreenStatus s) { events.add("fullscreen " + s); }
        public void onTitleBackPressed(ScreenStatus s) { events.add("back " + s); }
        public void onToastShow(String msg) { events.add("toast " + msg); }
        public void onCoverLoad(ImageView iv, String url) { events.add("cover " + url); }
    }

    /**
     * The first entry of seed.json's "videos"; its uu, vu and file fields are used.
     */
    private JsonObject known;
    /**
     * Set by the create listener; stays null while no MediaPlayer has been made, which two tests
     * assert.
     */
    private ShadowMediaPlayer media;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        Servers.ensureStarted();
        try (FileReader in = new FileReader("stubs/server-data/seed.json")) {
            known = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("videos").get(0).getAsJsonObject();
        }
        // The host's part: the media shadow plays the served file, which must be an MP4.
        String url = "https://video-cloud.example/files/" + known.get("file").getAsString();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // In an MP4 the first box's type sits in bytes 4 to 7 after its 4-byte size, so these
            // four bytes read "ftyp".
            assertEquals("ftyp", new String(r.body().bytes(), 4, 4, "US-ASCII"));
        }
        // MediaInfo(2000, 0) gives a 2000 ms duration and no preparation delay, so idling 3 s
        // later runs past the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        VideoManager.getInstance().initApp(RuntimeEnvironment.getApplication()).enableWifiCheck(true);
        // Wifi by default, so only the wifi-check test sees the confirmation dialog.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @Test
    public void playsServedVideoFollowingPauseAndResumeToCompletion() throws Exception {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        start(host.get(), known.get("uu").getAsString(), known.get("vu").getAsString());
        await(() -> media != null && media.getState() == State.STARTED);
        // The player reached the shadow with the same URL registered in setUp, so the uu/vu lookup
        // resolved to the served file.
        assertEquals(DataSource.toDataSource("https://video-cloud.example/files/" + known.get("file").getAsString()),
                media.getDataSource());
        host.pause();
        assertEquals(State.PAUSED, media.getState());
        host.resume();
        assertEquals(State.STARTED, media.getState());
        // 3 s is more than the 2000 ms duration, so completion fires; the list holds only
        // "complete", so nothing else was reported on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("complete"), recorder.events);
    }

    @Test
    public void unknownVideoIsReportedAsErrorWithoutPlaying() throws Exception {
        start(Robolectric.buildActivity(HostActivity.class).setup().get(), "nope", "nope");
        await(() -> !recorder.events.isEmpty());
        assertTrue(recorder.events.get(0), recorder.events.get(0).startsWith("error unknown video"));
        // The failed lookup never created a MediaPlayer.
        assertNull(media);
    }

    @Test
    public void wifiCheckAsksBeforePlayingOffWifiOnlyWhenEnabled() throws Exception {
        // Off wifi with the check still enabled from setUp.
        network(ConnectivityManager.TYPE_MOBILE);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        start(activity, known.get("uu").getAsString(), known.get("vu").getAsString());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertTrue(recorder.events.get(0), recorder.events.get(0).startsWith("toast "));
        // Gives the lookup time to answer and drains the main looper; while the dialog is
        // unanswered no player may exist.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(media);
        // Confirming the dialog lets playback start.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> media != null && media.getState() == State.STARTED);

        // Cleared so the await below passes only for a newly made player; reset() likewise makes
        // the null dialog check refer only to this second start.
        media = null;
        ShadowAlertDialog.reset();
        VideoManager.getInstance().enableWifiCheck(false);
        start(activity, known.get("uu").getAsString(), known.get("vu").getAsString());
        await(() -> media != null && media.getState() == State.STARTED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fullScreenButtonSwitchesStatusAndTitleBackReportsIt() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        SimpleVideoPlayer player = activity.player;
        player.setListener(recorder);
        // Wired like start but with no entity, so no lookup or media is involved.
        player.setController(new SimpleController(activity));
        player.findViewById(R.id.cmp_full_screen).performClick();
        assertEquals(ScreenStatus.SCREEN_STATUS_FULL, player.getScreenStatus());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        // Back reports the status as it stands (still FULL); the test then returns to normal
        // itself and checks the height.
        player.findViewById(R.id.cmp_back).performClick();
        player.setScreenStatus(ScreenStatus.SCREEN_STATUS_NORMAL);
        assertEquals(300, player.getLayoutParams().height);
        assertEquals(List.of("fullscreen SCREEN_STATUS_FULL", "back SCREEN_STATUS_FULL"), recorder.events);
    }

    /** As PlayActivity does: listener, controller, then the entity. */
    private SimpleVideoPlayer start(HostActivity activity, String uu, String vu) {
        SimpleVideoPlayer player = activity.player;
        player.setListener(recorder);
        player.setController(new SimpleController(activity));
        VideoEntity video = new VideoEntity();
        video.setPlaying(false);
        video.setCoverUrl("");
        video.setVideoName("");
        video.setId(uu);
        video.setUu(uu);
        video.setVu(vu);
        video.setVideoEngineType("typeLeTv");
        // Set last, after the listener, so errors and toasts from the lookup reach the recorder.
        player.setVideo(video);
        return player;
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected, of the given type, subtype 0, available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The lookup answers on OkHttp's thread and posts to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s: each sleep lets OkHttp's thread answer, then
        // idle() runs what it posted to the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition never met ends the test here with a failed assertion.
        assertTrue(done.getAsBoolean());
    }
}
