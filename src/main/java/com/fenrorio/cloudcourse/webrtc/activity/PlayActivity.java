/*
 * Plays one video full screen from the "data" bundle of the intent that starts it. onCreate sets
 * window flags, then builds a VideoEntity from the title, cover, uuid and vuid extras, with each
 * null turned into an empty string. It gives that entity to the player along with a
 * SimpleController. The player's completion and title-back callbacks go to onBackPressed, which
 * leaves full-screen mode before it closes the activity. Pause and resume are passed on to the
 * player, and onDestroy cancels downloads through VideoManager.
 */
package com.fenrorio.cloudcourse.webrtc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.custommediaplayer.constants.ScreenStatus;
import com.fenrorio.custommediaplayer.entity.VideoEntity;
import com.fenrorio.custommediaplayer.interfs.IVideoListener;
import com.fenrorio.custommediaplayer.utils.VideoManager;
import com.fenrorio.custommediaplayer.view.controller.SimpleController;
import com.fenrorio.custommediaplayer.view.player.SimpleVideoPlayer;

public class PlayActivity extends Activity {
    SimpleVideoPlayer player;

    @Override
    public void onBackPressed() {
        // A back press in full screen only returns to normal size; a second back press then closes
        // the activity.
        ScreenStatus curStatus = player.getScreenStatus();
        if (curStatus == ScreenStatus.SCREEN_STATUS_FULL) {
            player.setScreenStatus(ScreenStatus.SCREEN_STATUS_NORMAL);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 去掉Activity上面的状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // 播放时保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The feature and window flags are set before super.onCreate and setContentView, because
        // requestWindowFeature must be called before any content is added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play);
        player = findViewById(R.id.video_view);
        // 视频播放错误、播放完成等的监听都通过该接口回调给调用者
        player.setListener(new IVideoListener() {
            @Override
            public void onError(String msg) {
            }

            @Override
            public void onComplete() {
                // On completion, a video that ends in full screen first drops to normal size;
                // otherwise the activity closes.
                onBackPressed();
            }

            @Override
            public void onStartOrExitFullScreenPressed(ScreenStatus curStatus) {

            }

            @Override
            public void onTitleBackPressed(ScreenStatus curStatus) {
                onBackPressed();
            }

            @Override
            public void onToastShow(String msg) {
            }

            @Override
            public void onCoverLoad(ImageView ivCover, String url) {
                // Cover images use the ALL disk cache strategy, and empty_photo is shown both
                // while loading and on error.
                Glide.with(PlayActivity.this)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.empty_photo)
                        .error(R.drawable.empty_photo)
                        .dontAnimate()
                        .into(ivCover);
            }
        });
        Intent intent = getIntent();
        // With no "data" bundle, only a toast is shown; the player gets no controller and no
        // video.
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("data");
            if (bundle == null) {
                Toast.makeText(this, "no data", Toast.LENGTH_LONG).show();
            } else {
                String title = bundle.getString("title");
                String videoImgPath = bundle.getString("cover");
                String uu = bundle.getString("uuid");
                String vu = bundle.getString("vuid");
                bundle.getString("pu");
                player.setController(new SimpleController(this)); // 设置自己的控制器
                VideoEntity video = new VideoEntity();
                video.setPlaying(false);
                video.setCoverUrl(videoImgPath == null ? "" : videoImgPath); // 视频封面url地址
                video.setVideoName(title == null ? "" : title); // 视频名称
                // The uuid value serves as both the id and the uu.
                video.setId(uu == null ? "" : uu);
                video.setUu(uu == null ? "" : uu);
                video.setVu(vu == null ? "" : vu);
                video.setVideoEngineType("typeLeTv");
                player.setVideo(video);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止未完成的下载任务
        VideoManager.getInstance().cancelAllDownloads();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // player is set in onCreate, before pause and resume can be called.
        player.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.onResume();
    }
}
