/*
 * A FrameLayout inflated from a layout resource that wires back, play/pause, full screen and a
 * seek bar to one SimpleVideoPlayer. Display state is pushed in through setters (title, playing
 * icon, progress, screen status), and user input goes out as calls on the player.
 */
package com.fenrorio.custommediaplayer.view.controller;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrorio.custommediaplayer.R;
import com.fenrorio.custommediaplayer.constants.ScreenStatus;
import com.fenrorio.custommediaplayer.view.player.SimpleVideoPlayer;

import java.util.Locale;

/**
 * The controls laid over the video: a title bar with back, and play/pause, progress and full screen
 * below. The player it is set on shows the state here and takes the presses.
 */
public class SimpleController extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Must be set before the user can touch any control; every handler calls it without a null
     * check.
     */
    private SimpleVideoPlayer player;
    private final TextView tvTitle;
    private final ImageButton btnPlayPause;
    private final SeekBar sbProgress;
    private final TextView tvTime;
    private final Button btnFullScreen;

    public SimpleController(Context context) {
        super(context);
        inflate(context, R.layout.cmp_simple_controller, this);
        tvTitle = findViewById(R.id.cmp_title);
        btnPlayPause = findViewById(R.id.cmp_play_pause);
        sbProgress = findViewById(R.id.cmp_progress);
        tvTime = findViewById(R.id.cmp_time);
        btnFullScreen = findViewById(R.id.cmp_full_screen);
        findViewById(R.id.cmp_back).setOnClickListener(this);
        btnPlayPause.setOnClickListener(this);
        btnFullScreen.setOnClickListener(this);
        sbProgress.setOnSeekBarChangeListener(this);
    }

    public void setPlayer(SimpleVideoPlayer player) {
        this.player = player;
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setPlaying(boolean playing) {
        // Shows the pause icon while playing and the play icon otherwise, so the icon offers the
        // opposite action.
        btnPlayPause.setImageResource(playing ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    /** Positions in milliseconds. */
    public void setProgress(int position, int duration) {
        // Max is set first because SeekBar clamps progress to the current max; in the other order
        // a new position could be cut to the old duration.
        sbProgress.setMax(duration);
        sbProgress.setProgress(position);
        tvTime.setText(time(position) + " / " + time(duration));
    }

    public void setScreenStatus(ScreenStatus status) {
        btnFullScreen.setText(status == ScreenStatus.SCREEN_STATUS_FULL
                ? R.string.cmp_exit_full_screen : R.string.cmp_full_screen);
    }

    /**
     * Whole seconds, truncated, shown as minutes:seconds with no hour field; 125400 ms gives
     * "2:05" and 3725000 ms gives "62:05".
     */
    private static String time(int ms) {
        int s = ms / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cmp_back) {
            player.onTitleBackPressed();
        } else if (id == R.id.cmp_play_pause) {
            player.playOrPause();
        } else if (id == R.id.cmp_full_screen) {
            player.onFullScreenPressed();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress from the player's progress tick also fires this callback, with fromUser
        // false; only drags seek, so the tick never seeks back into itself.
        if (fromUser) {
            player.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
