/*
 * Shares the device screen and microphone in a real-time room through the Qiniu RTC SDK. onCreate
 * reads course, groupName and roomToken from the intent, fills in the header views, checks the
 * listed permissions and asks the user for screen capture. onActivityResult with request code 8000
 * then creates the engine and tracks and joins the room. Room-state callbacks keep joined in step
 * and publish both tracks once connected. onResume rejoins an idle room, and onDestroy leaves the
 * room and destroys the engine.
 */
package com.fenrorio.cloudcourse.webrtc.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.lx.commlib.base.BaseActivity;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCEngineEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNScreenCaptureUtil;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import java.util.ArrayList;
import java.util.List;

public class ScreenCaptureActivity extends BaseActivity implements QNRTCEngineEventListener, View.OnClickListener {
    private static final String TAG = "ScreenCaptureActivity";
    /**
     * Checked in order in onCreate; the first one not granted ends the activity. This class only
     * checks these permissions and never requests them.
     */
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
    };
    private QNTrackInfo audioTrack;
    private QNTrackInfo videoTrack;
    /**
     * The default when the intent has no groupName. It starts non-null, so the null check in
     * onActivityResult fails only if the intent supplies a null value.
     */
    String groupName = "用户组";
    private QNRTCEngine engine;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Holds the audio track, then the screen track; both are published together on CONNECTED.
     */
    private List<QNTrackInfo> trackList = new ArrayList<>();
    private TextView roomTitleView;
    private TextView nicknameView;
    private ImageView avatarView;

    private Toast toast;

    /**
     * Cancels the previous toast so that fast room-state changes replace it instead of queueing,
     * and logs every text.
     */
    private void showToast(String text) {
        Log.d(TAG, text);
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(ScreenCaptureActivity.this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    // 返回全屏显示所需的系统UI标志
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int getFullScreenUiFlags() {
        // Sticky immersive mode exists only from KitKat, so older versions get just
        // hide-navigation and fullscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
    }


    // 创建RTC引擎以及音频、屏幕采集轨道
    private void createEngineAndTracks() {
        QNRTCSetting setting = new QNRTCSetting();
        setting.setCameraID(QNRTCSetting.CAMERA_FACING_ID.FRONT)
                .setHWCodecEnabled(true)
                .setMaintainResolution(false);
        // This activity is passed as the listener, so the room callbacks below come from this
        // engine. Auto-subscribe is turned on.
        engine = QNRTCEngine.createEngine(this, setting, this);
        engine.setAutoSubscribe(true);
        audioTrack = engine.createTrackInfoBuilder()
                .setSourceType(QNSourceType.AUDIO)
                .setBitrate(64000)
                .setMaster(true)
                .create();
        trackList.add(audioTrack);
        // Uses a quarter of the real screen size at 15 fps, so 1080x1920 becomes 270x480, for both
        // preview and encoding. screenWidth and screenHeight must already be set in onCreate.
        QNVideoFormat videoFormat = new QNVideoFormat(screenWidth / 4, screenHeight / 4, 15);
        videoTrack = engine.createTrackInfoBuilder()
                .setSourceType(QNSourceType.VIDEO_SCREEN)
                .setVideoPreviewFormat(videoFormat)
                .setVideoEncodeFormat(videoFormat)
                .setBitrate(1500000)
                .setMaster(true)
                .create();
        trackList.add(videoTrack);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 8000 is handled here. QNScreenCaptureUtil reads the result and returns
        // whether capture was allowed; a refusal ends the activity.
        if (requestCode == 8000) {
            boolean ok = QNScreenCaptureUtil.onActivityResult(requestCode, resultCode, data);
            if (ok) {
                // This is the only place the engine is created. If course or roomToken is missing,
                // engine stays null, and both onResume and onDestroy skip their engine steps.
                if (course != null && groupName != null && roomToken != null) {
                    createEngineAndTracks();
                    engine.joinRoom(roomToken);
                }
            } else {
                Toast.makeText(this, "您主动拒绝了屏幕分享", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.layout_userInfo:
                Toast.makeText(this, "用户信息", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Null when the intent has no "course" extra; the title then shows empty text.
     */
    CourseBean course;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().getDecorView().setSystemUiVisibility(getFullScreenUiFlags());

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display including system bars, so the capture size
        // covers the whole panel.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        setContentView(R.layout.activity_screen_capture);

        if (getIntent().hasExtra("course")) {
            course = (CourseBean) getIntent().getSerializableExtra("course");
        }

        if (getIntent().hasExtra("groupName")) {
            groupName = getIntent().getStringExtra("groupName");
        }

        if (getIntent().hasExtra("roomToken")) {
            roomToken = getIntent().getStringExtra("roomToken");
        }

        roomTitleView = findViewById(R.id.tv_roomTitle);
        nicknameView = findViewById(R.id.tv_nickname);
        avatarView = findViewById(R.id.iv_avatar);

        roomTitleView.setText(course == null || course.getContent() == null ? "" : course.getContent());
        // AppUtils.userInfo must be set before this screen opens; the code handles only a null
        // nickname.
        nicknameView.setText(AppUtils.userInfo.getNickname() == null ? "" : AppUtils.userInfo.getNickname());

        Glide.with(this).load(AppUtils.userInfo.getAvatar())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.def_icon)
                .error(R.mipmap.def_icon)
                .bitmapTransform(new CropCircleTransformation(this))
                .into(avatarView);

        for (String permission : requiredPermissions) {
            if (PackageManager.PERMISSION_GRANTED != checkCallingOrSelfPermission(permission)) {
                showToast("未授权： " + permission);
                finish();
                return;
            }
        }

        // Capture is requested only after every permission check passes. The user's answer arrives
        // in onActivityResult.
        if (QNScreenCaptureUtil.isScreenCaptureSupported()) {
            QNScreenCaptureUtil.requestScreenCapture(this);
        } else {
            Toast.makeText(this, getString(R.string.android_version_tolow), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // engine is null when capture was refused or data was missing, so leaving and destroying
        // are skipped.
        if (engine != null) {
            engine.leaveRoom();
            engine.destroy();
            engine = null;
        }
    }

    String roomToken;
    /**
     * True from CONNECTED or RECONNECTED until the next CONNECTING or RECONNECTING; onResume reads
     * it before rejoining.
     */
    boolean joined = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume comes before the engine exists, so the first join happens in
        // onActivityResult. Later resumes rejoin only while the room is IDLE.
        if (!joined && engine != null && roomToken != null && engine.getRoomState() == QNRoomState.IDLE) {
            engine.joinRoom(roomToken);
        }
    }

    @Override
    public void onAudioRouteChanged(QNAudioDevice device) {

    }

    @Override
    public void onCreateMergeJobSuccess(String s) {

    }

    @Override
    public void onError(int i, String s) {

    }

    @Override
    public void onKickedOut(String s) {
        // Being kicked out ends the activity, and onDestroy then leaves the room and destroys the
        // engine.
        showToast(getString(R.string.kicked_by_admin));
        finish();
    }

    @Override
    public void onLocalPublished(List<QNTrackInfo> list) {

    }

    @Override
    public void onRemotePublished(String s, List<QNTrackInfo> list) {
    }

    @Override
    public void onRemoteUnpublished(String s, List<QNTrackInfo> list) {

    }

    @Override
    public void onRemoteUserJoined(String s, String s1) {

    }

    @Override
    public void onRemoteUserLeft(String remoteUserId) {
    }

    @Override
    public void onRemoteUserMuted(String s, List<QNTrackInfo> list) {

    }

    @Override
    public void onRoomStateChanged(QNRoomState qnRoomState) {
        Log.i(TAG, "onRoomStateChanged:" + qnRoomState.name());
        // CONNECTING and RECONNECTING clear joined; a resume in that state leaves the join under
        // way. Tracks are published on CONNECTED only, not on RECONNECTED.
        switch (qnRoomState) {
            case CONNECTING:
                // The room-name argument is an empty string, so the formatted text names no room.
                showToast(getString(R.string.connecting_to, ""));
                joined = false;
                break;
            case RECONNECTED:
                showToast(getString(R.string.connected_to_room));
                joined = true;
                break;
            case RECONNECTING:
                showToast(getString(R.string.reconnecting_to_room));
                joined = false;
                break;
            case CONNECTED:
                showToast(getString(R.string.connected_to_room));
                // Publishes the audio and screen tracks built in createEngineAndTracks; engine is
                // non-null here because only it fires this callback.
                engine.publishTracks(trackList);
                joined = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onSubscribed(String s, List<QNTrackInfo> list) {

    }

    @Override
    public void onStatisticsUpdated(QNStatisticsReport qnStatisticsReport) {

    }
}
