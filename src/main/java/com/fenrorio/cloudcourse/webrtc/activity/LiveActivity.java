/*
 * Runs a live class screen that sends a USB camera's picture and the microphone into an RTC room
 * and shows the remote video tracks it receives. onCreate reads the course, group name and room
 * token from the intent and builds the two camera views. It then creates the engine with one
 * external video track and one audio track and joins the room. onRoomStateChanged publishes both
 * tracks on CONNECTED and sets isJoined, and the preview callback pushes frames only while
 * isJoined is true. Which remote track lands in which view depends on groupName, and the attach
 * and detach timestamps debounce USB reconnects.
 */
package com.fenrorio.cloudcourse.webrtc.activity;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.lx.commlib.base.BaseFragmentActivity;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.View.CameraNormalView;
import com.fenrorio.cloudcourse.webrtc.View.CameraSmallView;
import com.fenrorio.cloudcourse.webrtc.api.ApiClient;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCEngineEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import java.util.ArrayList;
import java.util.List;

public class LiveActivity extends BaseFragmentActivity implements View.OnClickListener, QNRTCEngineEventListener , CameraDialog.CameraDialogParent, CameraViewInterface.Callback {

    ImageView barcodeView;
    private TextView roomTitleView;
    private TextView nicknameView;
    private ImageView avatarView;
    private Toast toast;

    RelativeLayout smallLayout;
    RelativeLayout normalLayout;
    RelativeLayout fullScreenLayout;

    CheckBox fullScreenCheckBox;
    Button exitFullScreenButton;

    CameraSmallView smallCameraView;
    CameraNormalView normalCameraView;

    private CameraViewInterface cameraView;

    String roomToken;
    QNRTCEngine rtcEngine;
    /**
     * True while smallCameraView sits in smallLayout and normalCameraView in normalLayout; each
     * accepted tap on the small layout flips it.
     */
    boolean isSmallLocal = true;

    private UVCCameraHelper cameraHelper;
    boolean hasPreviewFrame = false;

    /**
     * The same 640x480 size is handed to the camera helper as its preview size, to the video track
     * as its encode and preview format, and stamped on every pushed frame, so all three stay in
     * step through these two fields.
     */
    int frameWidth = 640;
    int frameHeight = 480;

    /**
     * Only the exact value "讲师組" is not used; the code compares against "讲师组", which switches the
     * small view's mode, disables view swapping and changes which remote tracks are rendered
     * where.
     */
    String groupName = "用户组";
    CourseBean course;
    /**
     * 本地视频track
     */
    private QNTrackInfo videoTrack;

    /**
     * 本地音频track
     */
    private QNTrackInfo audioTrack;

    /**
     * 本地tracks, 包括音频和视频的track
     */
    private List<QNTrackInfo> trackList = new ArrayList<>();

    /**
     * Set only by onRoomStateChanged: true after CONNECTED or RECONNECTED, false while connecting
     * or reconnecting; it gates frame pushing and the rejoin in onResume.
     */
    boolean isJoined = false;

    /**
     * Millisecond timestamps used by usbDeviceListener to ignore attach events that arrive within
     * 2000 ms of the last detach or the last accepted attach.
     */
    long attachTime = 0;
    long lastAttachTime = 0;
    long lastDetachTime = 0;

    /**
     * Cancels the previous toast first, so rapid room state changes replace each other on screen
     * instead of queuing up.
     */
    private void showToast(String text) {
        Log.d("LiveActivity", text);
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Builds the room page URL from the API base URL, a fixed path, the course id and ".html",
     * then renders it as a 94x94 QR bitmap; does nothing if the view or course is not set yet.
     */
    private void loadBarcode() {
        if(barcodeView == null || course == null) return;
        StringBuffer sb = new StringBuffer();
        sb.append(ApiClient.baseUrl).append("/index/webrtc/userchat/roomName/").append(ApiClient.getInstance().toCourseId(course)).append(".html");
        Bitmap bmp = AppUtils.createQrBitmap(sb.toString(), 94, 94);
        barcodeView.setImageBitmap(bmp);
    }

    @Override
    public USBMonitor getUSBMonitor() {
        // Relies on cameraHelper having been assigned in onCreate.
        return cameraHelper.getUSBMonitor();
    }

    @Override
    public void onAudioRouteChanged(QNAudioDevice qnAudioDevice) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                this.onBackPressed();
                break;
            case R.id.layout_userInfo:
                Toast.makeText(this, "用户信息",  Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_exitFullScreen:
                fullScreenCheckBox.setChecked(false);
                break;
            case R.id.layout_small:
                // The swap is skipped in full screen, where the exit button is visible, because
                // the normal slot's view has moved into fullScreenLayout.
                if(exitFullScreenButton.getVisibility() == View.VISIBLE){
                    //全屏状态下不做交换处理
                    return;
                }
                if(groupName.equals("讲师组")){
                    //讲师组不做交换处理
                    return;
                }
                // Both layouts are emptied before re-adding, since a view can have only one
                // parent; for example, starting from isSmallLocal true, one tap puts
                // normalCameraView in the small slot and smallCameraView in the normal slot.
                isSmallLocal = !isSmallLocal;
                smallLayout.removeAllViews();
                normalLayout.removeAllViews();
                if(isSmallLocal){
                    smallLayout.addView(smallCameraView);
                    normalLayout.addView(normalCameraView);
                }else{
                    smallLayout.addView(normalCameraView);
                    normalLayout.addView(smallCameraView);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        // Each extra is optional; without it the field keeps its default, so a missing roomToken
        // stays null and is passed as such to joinRoom.
        if(getIntent().hasExtra("course")){
            course = (CourseBean) getIntent().getSerializableExtra("course");
        }
        if(getIntent().hasExtra("groupName")){
            groupName = getIntent().getStringExtra("groupName");
        }

        if(getIntent().hasExtra("roomToken")){
            roomToken = getIntent().getStringExtra("roomToken");
        }



        barcodeView = findViewById(R.id.iv_barcode);
        roomTitleView = findViewById(R.id.tv_roomTitle);
        nicknameView = findViewById(R.id.tv_nickname);
        avatarView = findViewById(R.id.iv_avatar);

        roomTitleView.setText(course != null && course.getContent() != null ? course.getContent() : "");
        nicknameView.setText(AppUtils.userInfo.getNickname() != null ? AppUtils.userInfo.getNickname() : "");
        Glide.with(this).load(AppUtils.userInfo.getAvatar()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.def_icon).error(R.mipmap.def_icon).bitmapTransform(new CropCircleTransformation(this)).into(avatarView);

        // Lecturer-group users get the small view built with its flag set to true, everyone else
        // with false.
        if(groupName.equals("讲师组")){
            smallCameraView = new CameraSmallView(this, true);
        }else{
            smallCameraView = new CameraSmallView(this, false);
        }
        normalCameraView = new CameraNormalView(this);

        smallLayout = findViewById(R.id.layout_small);
        normalLayout = findViewById(R.id.layout_normal);
        fullScreenLayout = findViewById(R.id.layout_fullScreen);

        // Initial placement matches isSmallLocal being true.
        smallLayout.addView(smallCameraView);
        normalLayout.addView(normalCameraView);

        exitFullScreenButton = findViewById(R.id.btn_exitFullScreen);

        fullScreenCheckBox = findViewById(R.id.cbx_fullScreen);
        fullScreenCheckBox.setOnCheckedChangeListener(fullScreenChangeListener);

        // The USB camera previews into the small view's texture view, and this activity receives
        // its surface callbacks, including the teardown in onSurfaceDestroy.
        cameraView = smallCameraView.getUVCCameraTextureView();
        cameraView.setCallback(this);
        cameraHelper = UVCCameraHelper.getInstance();
        cameraHelper.setDefaultFrameFormat(0);
        cameraHelper.setDefaultPreviewSize(frameWidth, frameHeight);
        cameraHelper.initUSBMonitor(this, cameraView, usbDeviceListener);
        cameraHelper.setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            @Override
            public void onPreviewResult(byte[] nv21Yuv) {
                // Empty buffers are dropped. A non-empty frame marks hasPreviewFrame even before
                // joining, but it is only pushed once the engine exists and the room is joined.
                if(nv21Yuv == null || nv21Yuv.length <= 0) return;
                hasPreviewFrame = true;
                if(rtcEngine == null || !isJoined) return;
                QNVideoFrame frame = new QNVideoFrame();
                frame.width = frameWidth;
                frame.height = frameHeight;
                // Converts wall-clock milliseconds to nanoseconds; for example, 1,500 ms becomes
                // 1,500,000,000 ns.
                frame.timestampNs = System.currentTimeMillis() * 1000 * 1000;

                // 旋转角度(0/90/180/270)
                frame.rotation = 0;

                // 视频数据
                frame.buffer = nv21Yuv;

                // videoTrack is created later in onCreate, but pushing waits for isJoined, which
                // only becomes true after the join started at the end of onCreate succeeds.
                rtcEngine.pushVideoBuffer(videoTrack.getTrackId(), frame);
            }
        });

        //初始化 RTC 引擎
        QNRTCSetting setting = new QNRTCSetting();
        // Uses any camera ID with hardware codecs enabled and resolution maintenance turned off.
        setting.setCameraID(QNRTCSetting.CAMERA_FACING_ID.ANY).setHWCodecEnabled(true).setMaintainResolution(false);
        rtcEngine = QNRTCEngine.createEngine(this, setting, this);
        rtcEngine.setAutoSubscribe(true);
        // 640x480 at 20 frames per second; VIDEO_EXTERNAL means the engine takes its frames from
        // pushVideoBuffer rather than opening a camera itself, and 600000 is passed as the
        // bitrate.
        QNVideoFormat format = new QNVideoFormat(frameWidth, frameHeight, 20);
        videoTrack = rtcEngine.createTrackInfoBuilder()
                .setSourceType(QNSourceType.VIDEO_EXTERNAL)
                .setVideoEncodeFormat(format)
                .setVideoPreviewFormat(format)
                .setBitrate(600000)
                .setMaster(true)
                .create();
        // trackList holds both local tracks and is published as a whole when the room reaches
        // CONNECTED.
        trackList.add(videoTrack);

        audioTrack = rtcEngine.createTrackInfoBuilder()
                .setSourceType(QNSourceType.AUDIO)
                .setMaster(true)
                .create();
        trackList.add(audioTrack);

        //加入房间
        rtcEngine.joinRoom(roomToken);

        // Runs after course has been read from the intent, which loadBarcode needs.
        loadBarcode();
    }

    @Override
    public void onCreateMergeJobSuccess(String s) {

    }

    @Override
    protected void onDestroy() {
        // Leaves the room, destroys the engine and nulls the field, so any later preview frame
        // sees a null engine and skips pushing.
        if (rtcEngine != null) {
            rtcEngine.leaveRoom();
            rtcEngine.destroy();
            rtcEngine = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDialogResult(boolean b) {
        Log.e("UVCCameraHelper", "onDialogResult " + (b ? "cancel" : "ok"));
    }

    @Override
    public void onError(int i, String s) {

    }

    @Override
    public void onKickedOut(String s) {
        showToast(getString(R.string.kicked_by_admin));
        finish();
    }

    @Override
    public void onLocalPublished(List<QNTrackInfo> list) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // USB monitoring is dropped while paused and registered again in onResume.
        if(cameraHelper != null)
            cameraHelper.unregisterUSB();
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
    public void onRemoteUserLeft(String s) {

    }

    @Override
    public void onRemoteUserMuted(String s, List<QNTrackInfo> list) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(cameraHelper != null)
            cameraHelper.registerUSB();
        // Joins again whenever the room is IDLE (not joined and no join under way) and the engine
        // still exists.
        if(!isJoined && rtcEngine != null && roomToken != null && rtcEngine.getRoomState() == QNRoomState.IDLE){
            rtcEngine.joinRoom(roomToken);
        }
    }

    @Override
    public void onRoomStateChanged(QNRoomState qnRoomState) {
        Log.i("LiveActivity", "onRoomStateChanged:" + qnRoomState.name());
        // Only CONNECTED publishes the tracks; RECONNECTED just marks the room joined again. Other
        // states leave isJoined unchanged.
        switch (qnRoomState) {
            case CONNECTING:
                showToast(getString(R.string.connecting_to, ""));
                isJoined = false;
                break;
            case CONNECTED:
                showToast(getString(R.string.connected_to_room));
                // 加入房间成功后将音视频 track 添加到房间
                rtcEngine.publishTracks(trackList);
                isJoined = true;
                break;
            case RECONNECTING:
                showToast(getString(R.string.reconnecting_to_room));
                isJoined = false;
                break;
            case RECONNECTED:
                showToast(getString(R.string.connected_to_room));
                isJoined = true;
                break;
        }
    }

    @Override
    public void onStatisticsUpdated(QNStatisticsReport qnStatisticsReport) {

    }

    @Override
    public void onSubscribed(String s, List<QNTrackInfo> list) {
        // 订阅远端 track，将视频 track 渲染到指定的 QNSurfaceView 上
        for (QNTrackInfo trackInfo : list) {
            // Only video tracks are routed. Lecturer-group users render tracks whose user id
            // contains "gardenuser_camera" in the large view. Others render "lecturer_camera" in
            // the small view's remote surface and "lecturer_screen" in the large view. Any other
            // video track gets no render window here.
            if (trackInfo.getTrackKind().equals(QNTrackKind.VIDEO)) {
                // 设置窗口
                if(groupName.equals("讲师组")){
                    smallCameraView.setNeedLocalSurfaceView(true);
                    //大屏渲染 gardenuser 摄像头画面
                    if(trackInfo.getUserId().contains("gardenuser_camera")){
                        rtcEngine.setRenderWindow(trackInfo, normalCameraView.getQNSurfaceView());
                    }
                }else{
                    smallCameraView.setNeedLocalSurfaceView(false);

                    //小屏渲染摄像头画面
                    if(trackInfo.getUserId().contains("lecturer_camera")){
                        rtcEngine.setRenderWindow(trackInfo, smallCameraView.getRemoteQNSurfaceView());
                    }else if(trackInfo.getUserId().contains("lecturer_screen")){
                        rtcEngine.setRenderWindow(trackInfo, normalCameraView.getQNSurfaceView());
                    }
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface cameraViewInterface, Surface surface, int i, int i1) {

    }

    @Override
    public void onSurfaceCreated(CameraViewInterface cameraViewInterface, Surface surface) {

    }

    @Override
    public void onSurfaceDestroy(CameraViewInterface cameraViewInterface, Surface surface) {

        // Preview and camera are stopped only if the camera is open, but the helper is released in
        // either case once the preview surface goes away.
        if(cameraHelper != null) {
            if (cameraHelper.isCameraOpened()) {
                // 停止视频采集
                cameraHelper.stopPreview();
                // 关闭摄像头
                cameraHelper.closeCamera();
            }
            // 释放摄像头相关资源
            cameraHelper.release();
        }
    }

    /**
     * Enters full screen by moving whatever view is first in the normal slot into
     * fullScreenLayout, which depends on isSmallLocal, and hiding the small slot. Unchecking moves
     * it back. The child-count checks make a repeated toggle harmless when the source layout is
     * empty.
     */
    CompoundButton.OnCheckedChangeListener fullScreenChangeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                //进入全屏状态
                if(normalLayout.getChildCount() > 0){
                    View view = normalLayout.getChildAt(0);
                    normalLayout.removeViewAt(0);
                    fullScreenLayout.addView(view);
                }
                exitFullScreenButton.setVisibility(View.VISIBLE);
                // Same view as fullScreenLayout, looked up again by id.
                findViewById(R.id.layout_fullScreen).setVisibility(View.VISIBLE);
                smallLayout.setVisibility(View.GONE);
            }else{
                //退出全屏状态
                if(fullScreenLayout.getChildCount() > 0){
                    View view = fullScreenLayout.getChildAt(0);
                    fullScreenLayout.removeViewAt(0);
                    normalLayout.addView(view);
                }
                exitFullScreenButton.setVisibility(View.GONE);
                findViewById(R.id.layout_fullScreen).setVisibility(View.GONE);
                smallLayout.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Handles USB camera events. Attach requests permission and starts the preview, detach closes
     * the camera, and the timestamps filter out bursts of events.
     */
    private UVCCameraHelper.OnMyDevConnectListener usbDeviceListener = new UVCCameraHelper.OnMyDevConnectListener() {

        //插入USB设备
        @Override
        public void onAttachDev(UsbDevice device) {
            attachTime = System.currentTimeMillis();
            // Example: a detach at 10,000 ms and an attach at 11,500 ms differ by 1,500 ms, so the
            // attach is ignored and lastAttachTime is not updated.
            if(attachTime-lastDetachTime < 2000){
                return;
            }
            if((attachTime-lastAttachTime) < 2000){
                return;
            }
            lastAttachTime = attachTime;

            Log.e("UVCCameraHelper", "onAttachDev");
            // 请求打开摄像头
            if (cameraHelper == null || cameraHelper.getUsbDeviceCount() == 0) {
                // Without an assigned helper or a counted USB device there is nothing to open.
                return;
            }
            // 申请权限
            cameraHelper.requestPermission(0);
            if(cameraView.getSurface() != null && cameraView.getSurfaceTexture() != null){
                cameraHelper.startPreview(cameraView);
            }else{
                LiveActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(LiveActivity.this, "若无画面，请尝试重新插拔USB摄像头",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        //连接USB设备
        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            Log.e("UVCCameraHelper", "onConnectDev " + (isConnected ? "true" : "false"));
        }

        //拔出USB设备
        @Override
        public void onDettachDev(UsbDevice device) {
            Log.e("UVCCameraHelper", "onDettachDev");
            // Recorded so an attach event within 2000 ms of this detach is ignored.
            lastDetachTime = System.currentTimeMillis();
            // 关闭摄像头
            if (cameraHelper != null && cameraHelper.isCameraOpened()) {
                cameraHelper.closeCamera();
            }
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {
            Log.e("UVCCameraHelper", "onDisConnectDev");
            // Cleared so the flag only reflects frames from the currently connected camera.
            hasPreviewFrame = false;
        }
    };
}
