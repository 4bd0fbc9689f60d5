/*
 * Plays one VideoEntity in a frame holding a surface, a cover, a spinner and a swappable
 * controller. setVideo releases earlier playback, load may ask about non-Wi-Fi use, resolve
 * fetches the play URL over HTTP, resolved returns to the main thread, and play prepares a
 * MediaPlayer asynchronously. The lookup call, the player and the prepared, hostPaused and
 * resumeOnResume flags are shared state that release resets. The host forwards onPause and
 * onResume.
 */
package com.fenrorio.custommediaplayer.view.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenrorio.custommediaplayer.R;
import com.fenrorio.custommediaplayer.constants.ScreenStatus;
import com.fenrorio.custommediaplayer.entity.VideoEntity;
import com.fenrorio.custommediaplayer.interfs.IVideoListener;
import com.fenrorio.custommediaplayer.utils.VideoManager;
import com.fenrorio.custommediaplayer.view.controller.SimpleController;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows one video with a controller over it. For the engine type "typeLeTv" it asks the video cloud
 * for the play URL of the entity's uu and vu, then plays that URL with MediaPlayer. Everything it
 * reports goes to the listener, on the main thread.
 */
public class SimpleVideoPlayer extends FrameLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** Answers {"url": play URL} for known uu and vu, else an error status with {"error": text}. */
    private static final String CLOUD_LOOKUP = "https://video-cloud.example/api/video";
    /**
     * The only engine type that resolve accepts; the lookup is built around uu and vu.
     */
    private static final String TYPE_LETV = "typeLeTv";

    private final ImageView ivCover;
    private final View pbLoading;
    private final FrameLayout controllerBox;
    /**
     * Bound to the main looper, so OkHttp answers, which arrive on other threads, and the progress
     * tick touch views only here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SimpleController controller;
    private IVideoListener listener;
    private VideoEntity video;
    private SurfaceHolder holder;
    /**
     * The HTTP call in flight; it is non-null only between resolve and resolved or release, and
     * its identity marks which answer is current.
     */
    private Call lookup;
    private MediaPlayer mediaPlayer;
    /**
     * True from onPrepared until release; playOrPause, seekTo and onPause check it before calling
     * playback methods that need a prepared player.
     */
    private boolean prepared;
    private boolean hostPaused;
    /**
     * Set when the host's pause stopped playback, or when preparation finished while paused;
     * onResume starts only then, so a video the user paused stays paused.
     */
    private boolean resumeOnResume;
    private ScreenStatus screenStatus = ScreenStatus.SCREEN_STATUS_NORMAL;
    private int normalWidth;
    private int normalHeight;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            controller.setProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            // Reschedules itself every 500 ms; pause, release and completion remove it, so it runs
            // only while a started player exists.
            handler.postDelayed(this, 500);
        }
    };

    public SimpleVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        inflate(context, R.layout.cmp_simple_video_player, this);
        ((SurfaceView) findViewById(R.id.cmp_surface)).getHolder().addCallback(this);
        ivCover = findViewById(R.id.cmp_cover);
        pbLoading = findViewById(R.id.cmp_loading);
        controllerBox = findViewById(R.id.cmp_controller);
        setController(new SimpleController(context));
    }

    public void setListener(IVideoListener listener) {
        this.listener = listener;
    }

    public void setController(SimpleController controller) {
        this.controller = controller;
        controller.setPlayer(this);
        controller.setScreenStatus(screenStatus);
        controllerBox.removeAllViews();
        controllerBox.addView(controller);
    }

    /** Shows the video's title and cover and starts to play it. */
    public void setVideo(VideoEntity video) {
        // Cancels any lookup and frees any earlier player first, so answers or callbacks for the
        // old video cannot reach the new one. The listener must already be set, because this
        // method and load call it without a null check.
        release();
        this.video = video;
        controller.setTitle(video.getVideoName());
        ivCover.setVisibility(VISIBLE);
        // A cover is requested only for a non-empty URL; otherwise the view keeps whatever image
        // it had.
        if (!TextUtils.isEmpty(video.getCoverUrl())) {
            listener.onCoverLoad(ivCover, video.getCoverUrl());
        }
        load();
    }

    public ScreenStatus getScreenStatus() {
        return screenStatus;
    }

    /** Full screen makes the player fill its parent and hides the system bars. */
    public void setScreenStatus(ScreenStatus status) {
        // The early return keeps a second full-screen request from saving MATCH_PARENT as the
        // normal size. For example, a 600x400 player entering full screen stores 600 and 400 and
        // gets both back on leaving.
        if (status == screenStatus) {
            return;
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (status == ScreenStatus.SCREEN_STATUS_FULL) {
            normalWidth = lp.width;
            normalHeight = lp.height;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            lp.width = normalWidth;
            lp.height = normalHeight;
            setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
        }
        setLayoutParams(lp);
        screenStatus = status;
        controller.setScreenStatus(status);
    }

    /** The host's activity paused: playback pauses and goes on in onResume. */
    public void onPause() {
        hostPaused = true;
        if (prepared && mediaPlayer.isPlaying()) {
            pause();
            resumeOnResume = true;
        }
    }

    public void onResume() {
        hostPaused = false;
        if (resumeOnResume) {
            resumeOnResume = false;
            start();
        }
    }

    /** Controller: play/pause button. Without a loaded video it loads the current one again. */
    public void playOrPause() {
        if (prepared) {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                start();
            }
        } else if (mediaPlayer == null && lookup == null && video != null) {
            // Reached after fail, or when no lookup or player exists yet; while a lookup or
            // prepare is pending, the press does nothing.
            load();
        }
    }

    /** Controller: position in milliseconds. */
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    /** Controller: full screen button. */
    public void onFullScreenPressed() {
        setScreenStatus(screenStatus == ScreenStatus.SCREEN_STATUS_FULL
                ? ScreenStatus.SCREEN_STATUS_NORMAL : ScreenStatus.SCREEN_STATUS_FULL);
        listener.onStartOrExitFullScreenPressed(screenStatus);
    }

    /** Controller: back button of the title bar. */
    public void onTitleBackPressed() {
        listener.onTitleBackPressed(screenStatus);
    }

    /** With the Wi-Fi check on and no Wi-Fi, the user is asked first. */
    private void load() {
        // True only when the check is enabled and an active connection is not Wi-Fi; with no
        // active connection the load goes ahead.
        if (VideoManager.getInstance().needsWifiConfirm()) {
            String msg = getContext().getString(R.string.cmp_not_wifi);
            listener.onToastShow(msg);
            // Declining just closes the dialog; playOrPause can later run load, and this question,
            // again.
            new AlertDialog.Builder(getContext())
                    .setMessage(msg)
                    .setPositiveButton(R.string.cmp_play, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resolve();
                        }
                    })
                    .setNegativeButton(R.string.cmp_cancel, null)
                    .show();
        } else {
            resolve();
        }
    }

    private void resolve() {
        // A null engine type also lands here, since equals is called on the constant.
        if (!TYPE_LETV.equals(video.getVideoEngineType())) {
            listener.onError(getContext().getString(R.string.cmp_unknown_engine, video.getVideoEngineType()));
            return;
        }
        pbLoading.setVisibility(VISIBLE);
        HttpUrl url = HttpUrl.get(CLOUD_LOOKUP).newBuilder()
                .addQueryParameter("uu", video.getUu())
                .addQueryParameter("vu", video.getVu())
                .build();
        lookup = VideoManager.getInstance().getClient().newCall(new Request.Builder().url(url).build());
        lookup.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp also reports a cancelled call here; resolved then drops it, because
                // lookup no longer refers to it.
                resolved(call, null, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed as JSON whatever the HTTP status. A missing url means
                    // failure with the error text, so {"error":"gone"} leads to fail("gone"), and
                    // a reply with neither field fails with a null message.
                    JSONObject json = new JSONObject(response.body().string());
                    resolved(call, json.optString("url", null), json.optString("error", null));
                } catch (JSONException e) {
                    resolved(call, null, e.getMessage());
                }
            }
        });
    }

    /** Back on the main thread; answers of a lookup that was cancelled or replaced are dropped. */
    private void resolved(final Call call, final String playUrl, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Compared by identity: release sets lookup to null and a new resolve replaces it,
                // so only the latest uncancelled call gets through.
                if (call != lookup) {
                    return;
                }
                lookup = null;
                if (playUrl == null) {
                    fail(error);
                } else {
                    play(playUrl);
                }
            }
        });
    }

    private void play(String url) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(url);
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        // If the surface does not exist yet, surfaceCreated attaches it later; preparing can start
        // without it.
        if (holder != null) {
            mediaPlayer.setDisplay(holder);
        }
        // Returns at once; onPrepared or onError follows.
        mediaPlayer.prepareAsync();
    }

    private void start() {
        mediaPlayer.start();
        controller.setPlaying(true);
        // Removing first keeps a single tick chain even when start is called while the tick is
        // already running.
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    private void pause() {
        mediaPlayer.pause();
        controller.setPlaying(false);
        handler.removeCallbacks(progressTick);
    }

    private void fail(String msg) {
        // Releases before reporting, so the listener sees the player idle and playOrPause can load
        // again.
        release();
        listener.onError(msg);
    }

    private void release() {
        if (lookup != null) {
            lookup.cancel();
            lookup = null;
        }
        // The tick is stopped before the player is released, because the tick reads from the
        // player.
        handler.removeCallbacks(progressTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        // Clearing this keeps a later onResume from calling start on a released player or on a
        // new, unprepared one.
        resumeOnResume = false;
        pbLoading.setVisibility(GONE);
        controller.setPlaying(false);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        pbLoading.setVisibility(GONE);
        ivCover.setVisibility(GONE);
        if (hostPaused) {
            resumeOnResume = true;
        } else {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTick);
        controller.setPlaying(false);
        // Progress is drawn as full, since the tick has already stopped.
        controller.setProgress(mp.getDuration(), mp.getDuration());
        listener.onComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        if (mediaPlayer != null) {
            // The player must stop drawing to a destroyed surface; surfaceCreated attaches the new
            // one.
            mediaPlayer.setDisplay(null);
        }
    }
}
