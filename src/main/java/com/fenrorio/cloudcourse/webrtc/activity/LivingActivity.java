/*
 * Runs a live classroom session in which a USB (UVC) camera's NV21 preview frames are pushed into
 * an RTC engine as an external video track, alongside a microphone track, while one remote camera
 * track is rendered in a resizable view. onCreate reads the course, group name, room token and an
 * optional saved preview size from the intent, sets up the camera helper and the engine, and joins
 * the room. Tracks are published only once onRoomStateChanged reports CONNECTED, and the shared
 * joined flag gates frame pushing and leaveRoom. USB attach and detach callbacks drive camera
 * permission and closing, surface callbacks start and stop the preview, and onStart and onStop
 * register and unregister the USB monitor. Around the video sit a chat fragment, a QR code for the
 * course room, toggles for mic, speaker, statistics and full screen, and a resolution picker that
 * re-enters the room.
 */
package com.fenrorio.cloudcourse.webrtc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.lx.commlib.download.StringUtils;
import com.example.lx.commlib.base.BaseFragmentActivity;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.api.ApiClient;
import com.fenrorio.cloudcourse.webrtc.api.LoginPrefs;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;
import com.fenrorio.cloudcourse.webrtc.fragment.ChatRootFragment;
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
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the click handler, the RTC engine's event listener, the camera dialog's parent
 * (supplying the USB monitor) and the camera view's surface callback, so all these events arrive
 * on this one activity.
 */
public class LivingActivity extends BaseFragmentActivity implements View.OnClickListener, QNRTCEngineEventListener, CameraDialog.CameraDialogParent, CameraViewInterface.Callback {
    public static final String TAG = "LivingActivity";

    /**
     * Both flags are flipped on each checkbox change instead of being read from the checkbox
     * state; true means the mic track is unmuted or remote audio is audible.
     */
    boolean micEnabled = true;
    boolean speakerEnabled = true;
    /**
     * Set true by onConnectDev(true), by any non-empty preview frame, or when onSurfaceCreated
     * starts the preview; set false on surface destroy or a failed connect. The resolution picker
     * refuses to open while it is false.
     */
    boolean cameraReady = false;
    /**
     * Makes sure permission is requested once per attach and the camera is closed once per detach,
     * even if the helper repeats events.
     */
    boolean cameraAttached = false;

    /**
     * 640x480 is used unless the intent asks for the size saved by the resolution picker.
     */
    final int defaultWidth = 640;
    final int defaultHeight = 480;

    int previewWidth = defaultWidth;
    int previewHeight = defaultHeight;

    /**
     * Compared with "讲师组" in onSubscribed to decide whose remote camera is rendered; it can be
     * replaced by the groupName intent extra.
     */
    String groupName = "用户组";
    /**
     * Comes only from the intent and is handed unchanged to joinRoom.
     */
    String roomToken;

    UVCCameraTextureView uvcCameraView;
    private CameraViewInterface cameraView;
    private UVCCameraHelper uvcHelper;

    QNRTCEngine rtcEngine;
    // 待发布到云端的视频track
    private QNTrackInfo videoTrack;
    // 待发布到云端的音频track
    private QNTrackInfo audioTrack;
    // 待发布的音视频track列表
    private List<QNTrackInfo> publishedTracks = new ArrayList<>();
    // 用于远端视频渲染的SurfaceView
    QNSurfaceView remoteView;

    private TextView roomTitleView;
    private TextView nicknameView;
    private ImageView avatarView;

    private TextView videoBitrateView;
    private TextView videoPacketLossView;
    private TextView resolutionView;
    private TextView frameRateView;

    private TextView audioBitrateView;
    private TextView audioPacketLossView;

    private CheckBox showLogCheckBox;
    private TextView currentResolutionView;
    private CheckBox fullScreenCheckBox;
    private Button exitFullScreenButton;
    private CheckBox micMuteCheckBox;
    private CheckBox volumeMuteCheckBox;
    private ImageView barcodeView;
    /**
     * Remote view position and size captured in onStart outside full screen; fullScreenListener
     * restores them when full screen is left.
     */
    float originalX;
    float originalY;
    int originalWidth;
    int originalHeight;
    /**
     * Display size in pixels, refreshed in every onStart and used as the full-screen size of the
     * remote view.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Size picked in the resolution dialog; compared with previewWidth/previewHeight to decide
     * whether a room restart is needed.
     */
    int selectedWidth;
    int selectedHeight;

    /**
     * Shared by showAlertDialog and showResolutionDialog; button handlers dismiss whichever dialog
     * was created last.
     */
    private AlertDialog alertDialog;
    /**
     * Kept so that each new message cancels the one still on screen rather than queueing behind
     * it.
     */
    private Toast toast;

    private FragmentManager fragmentManager;
    private ChatRootFragment chatFragment;
    CourseBean course;
    /**
     * True after CONNECTED or RECONNECTED, false during CONNECTING or RECONNECTING and after
     * leaving; preview frames are pushed only while it is true.
     */
    boolean joined = false;
    /**
     * Timestamps in milliseconds used by onAttachDev to drop attach events that arrive too close
     * to a detach or to another attach.
     */
    long now = 0;
    long lastAttachTime = 0;
    long lastDetachTime = 0;

    /**
     * Works inside the caller's transaction and does nothing before the fragment exists, so the
     * first showChatFragment call only adds it.
     */
    private void hideChatFragment(FragmentTransaction fragmentTransaction) {
        if (chatFragment != null) {
            fragmentTransaction.hide(chatFragment);
        }
    }

    private void showToast(String message) {
        Log.d(TAG, message);
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Builds a dialog with a single confirm button and passes the title and message through
     * StringUtils.toSafeString before display.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringUtils.toSafeString(title));
        builder.setMessage(StringUtils.toSafeString(message));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Runs in one transaction: hide, then either add a new fragment into chat_fl or show the
     * existing one. Nothing happens while fragmentManager is unset, which is why onCreate assigns
     * it first.
     */
    private void showChatFragment() {
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            hideChatFragment(fragmentTransaction);

            // chatFragment may already be set by onAttachFragment when the system re-attaches a
            // fragment, and in that case it is shown rather than added a second time.
            if (chatFragment == null) {
                chatFragment = ChatRootFragment.newInstance(course);
                fragmentTransaction.add(R.id.chat_fl, chatFragment);
            } else {
                fragmentTransaction.show(chatFragment);
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Builds the room URL as baseUrl + "/index/webrtc/userchat/roomName/" + courseId + ".html" and
     * draws it as a 94x94 QR bitmap. It needs both the view and the course; without a course
     * nothing is drawn.
     */
    private void showBarcode() {
        if (barcodeView != null && course != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(ApiClient.baseUrl)
                    .append("/index/webrtc/userchat/roomName/")
                    .append(ApiClient.getInstance().toCourseId(course))
                    .append(".html");
            String contentString = sb.toString();
            Bitmap qrCode = AppUtils.createQrBitmap(contentString, 94, 94);
            barcodeView.setImageBitmap(qrCode);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (chatFragment == null) {
            if (fragment instanceof ChatRootFragment) {
                chatFragment = (ChatRootFragment) fragment;
            }
        }
    }

    /**
     * Items must be "W-H" strings. If the current size is not among them, nothing is preselected;
     * selectedWidth/Height start at the current size either way.
     */
    public void showResolutionDialog(final String[] items) {
        if (items == null || items.length == 0) {
            return;
        }
        // -1 tells the dialog to preselect nothing. With a 640x480 preview and items ["320-240",
        // "640-480"], the loop sets selector to 1.
        int selector = -1;
        for (int i = 0; i < items.length; ++i) {
            if ((previewWidth + "-" + previewHeight).equals(items[i])) {
                selector = i;
            }
        }
        // Seeds the selection with the current size, so pressing OK without picking anything
        // leaves the sizes equal and no restart happens.
        selectedWidth = previewWidth;
        selectedHeight = previewHeight;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("更换摄像头分辨率\n为保证流畅性,建议选取低分辨率");
        builder.setSingleChoiceItems(items, selector, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Splits the "W-H" item; "1280-720" gives selectedWidth 1280 and selectedHeight
                // 720.
                String[] sizes = items[which].split("-");
                selectedWidth = Integer.parseInt(sizes[0]);
                selectedHeight = Integer.parseInt(sizes[1]);
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                // Only a size that differs from the current one leads to the confirmation dialog;
                // an unchanged size just closes the picker.
                if (previewWidth != selectedWidth || previewHeight != selectedHeight) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LivingActivity.this);
                    builder.setTitle("系统提示")
                            .setMessage("更换摄像头分辨率需重新进入房间，是否继续？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                            .setPositiveButton("继续", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saves the new size to preferences, sets result code 2457 for
                                    // the caller and leaves the room by going back. This activity
                                    // reads the saved size only when its intent carries
                                    // switchCameraPreviewSize=true.
                                    LoginPrefs.getInstance().savePreviewWidth(selectedWidth);
                                    LoginPrefs.getInstance().savePreviewHeight(selectedHeight);
                                    setResult(2457);
                                    onBackPressed();
                                }
                            });
                    builder.create().show();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Receives USB camera events from UVCCameraHelper; its callbacks share the timestamps and
     * flags above with the rest of the activity.
     */
    private UVCCameraHelper.OnMyDevConnectListener devConnectListener = new UVCCameraHelper.OnMyDevConnectListener() {

        @Override
        public void onAttachDev(UsbDevice device) {
            // Example: a detach at 5000 ms followed by an attach at 6500 ms is dropped (1500 <
            // 2000). An attach at 7200 ms passes and sets lastAttachTime to 7200, so another
            // attach at 8000 ms is dropped as well.
            now = System.currentTimeMillis();
            // 忽略拔出后或上次插入后 2 秒内的重复插入事件
            if (now - lastDetachTime < 2000) {
                return;
            }
            if (now - lastAttachTime < 2000) {
                return;
            }
            lastAttachTime = now;
            Log.e(TAG, "UVCCameraConnectListener  onAttachDev");
            // Asks for permission on device index 0 only on the transition from detached to
            // attached.
            if (!cameraAttached) {
                cameraAttached = true;
                if (uvcHelper != null) {
                    uvcHelper.requestPermission(0);
                }
            }
        }

        @Override
        public void onDettachDev(UsbDevice device) {
            Log.e(TAG, "UVCCameraConnectListener  onDettachDev");
            // Recorded even when no camera was attached, so attach events that bounce right after
            // a detach are still ignored.
            lastDetachTime = System.currentTimeMillis();
            if (cameraAttached) {
                cameraAttached = false;
                if (uvcHelper != null) {
                    uvcHelper.closeCamera();
                }
            }
        }

        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            // Mirrors the helper's connect result, so a failed connection disables the resolution
            // picker.
            cameraReady = isConnected;
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {

        }
    };

    @Override
    public USBMonitor getUSBMonitor() {
        return uvcHelper.getUSBMonitor();
    }

    @Override
    public void onDialogResult(boolean b) {

    }

    /**
     * Each change flips micEnabled, applies the new mute state to the audio track and hands that
     * track to muteTracks so the change reaches the room. Before the engine and track exist the
     * flag is left as it is.
     */
    CompoundButton.OnCheckedChangeListener micMuteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (rtcEngine != null && audioTrack != null) {
                micEnabled = !micEnabled;
                audioTrack.setMuted(!micEnabled);
                rtcEngine.muteTracks(Collections.singletonList(audioTrack));
            }
        }
    };

    /**
     * Flips speakerEnabled and mutes or unmutes all remote audio to match.
     */
    CompoundButton.OnCheckedChangeListener volumeMuteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (rtcEngine != null) {
                speakerEnabled = !speakerEnabled;
                rtcEngine.muteRemoteAudio(!speakerEnabled);
            }
        }
    };

    @Override
    public void onClick(View v){
        switch (v.getId()){
            // Unchecking the full-screen checkbox, instead of resizing here, sends the restore
            // through fullScreenListener so the checkbox state and the layout stay in step.
            case R.id.btn_exitFullScreen:
                fullScreenCheckBox.setChecked(false);
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    CompoundButton.OnCheckedChangeListener fullScreenListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // Full screen moves the remote view to (0,0) and sizes it to the display metrics read
            // in onStart. Leaving full screen puts back the geometry captured in onStart, and the
            // exit button is shown only while full screen is on.
            if(checked){
                remoteView.setX(0);
                remoteView.setY(0);
                ViewGroup.LayoutParams layoutParams = remoteView.getLayoutParams();
                layoutParams.width = screenWidth;
                layoutParams.height = screenHeight;
                remoteView.setLayoutParams(layoutParams);
                exitFullScreenButton.setVisibility(View.VISIBLE);
            } else {
                remoteView.setX(originalX);
                remoteView.setY(originalY);
                ViewGroup.LayoutParams layoutParams = remoteView.getLayoutParams();
                layoutParams.width = originalWidth;
                layoutParams.height = originalHeight;
                remoteView.setLayoutParams(layoutParams);
                exitFullScreenButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_living);
        // Every extra is optional; a missing one leaves the field default (null course, null room
        // token, default group name).
        if (getIntent().hasExtra("course")) {
            course = (CourseBean) getIntent().getSerializableExtra("course");
        }
        if (getIntent().hasExtra("groupName")) {
            groupName = getIntent().getStringExtra("groupName");
        }
        if (getIntent().hasExtra("roomToken")) {
            roomToken = getIntent().getStringExtra("roomToken");
        }
        if (getIntent().hasExtra("switchCameraPreviewSize")) {
            // The saved size is used only when the flag is present and true, so a plain launch
            // always starts at 640x480.
            if (getIntent().getBooleanExtra("switchCameraPreviewSize", false)) {
                previewWidth = LoginPrefs.getInstance().getPreviewWidth();
                previewHeight = LoginPrefs.getInstance().getPreviewHeight();
            }
        }

        fragmentManager = getSupportFragmentManager();
        // Runs before the views are looked up; it only needs the fragment manager and the course.
        showChatFragment();

        barcodeView = findViewById(R.id.iv_barcode);

        roomTitleView = findViewById(R.id.tv_roomTitle);
        nicknameView = findViewById(R.id.tv_nickname);
        avatarView = findViewById(R.id.iv_avatar);

        // Falls back to empty text when there is no course or it has no content; the nickname is
        // handled the same way.
        roomTitleView.setText(course == null || course.getContent() == null ? "" : course.getContent());
        nicknameView.setText(AppUtils.userInfo.getNickname() == null ? "" : AppUtils.userInfo.getNickname());
        Glide.with(this).load(AppUtils.userInfo.getAvatar()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.def_icon).error(R.mipmap.def_icon).bitmapTransform(new CropCircleTransformation(this)).into(avatarView);

        videoBitrateView = findViewById(R.id.tv_videoBitrate);
        videoPacketLossView = findViewById(R.id.tv_videoPacketLostRate);
        resolutionView = findViewById(R.id.tv_resolution);
        frameRateView = findViewById(R.id.tv_frameRate);

        audioBitrateView = findViewById(R.id.tv_audioBitrate);
        audioPacketLossView = findViewById(R.id.tv_audioPacketLostRate);

        showLogCheckBox = findViewById(R.id.cbx_showLog);
        // Turns engine statistics on or off together with the log panel. bringToFront keeps the
        // panel drawn above the video views; while statistics are enabled, reports arrive in
        // onStatisticsUpdated.
        showLogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (rtcEngine != null){
                    if (checked) {
                        // 开始通话统计
                        rtcEngine.enableStatistics();
                    } else {
                        // 结束通话统计
                        rtcEngine.disableStatistics();
                    }
                }
                findViewById(R.id.layout_log).setVisibility(checked ? View.VISIBLE : View.GONE);
                findViewById(R.id.layout_log).bringToFront();
            }
        });

        currentResolutionView = findViewById(R.id.tv_currentResolution);
        currentResolutionView.setText(previewWidth + "-" + previewHeight);
        currentResolutionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is fetched only from an opened camera that is marked ready; otherwise
                // an alert asks the user to re-plug the camera.
                if (uvcHelper != null && uvcHelper.isCameraOpened() && cameraReady) {
                    try {
                        List<Size> list = uvcHelper.getSupportedPreviewSizes();
                        if (list != null && list.size() > 0) {
                            String[] itemArray = new String[list.size()];
                            int count = 0;
                            for (int i = 0; i < list.size(); i++) {
                                int width = list.get(i).width;
                                int height = list.get(i).height;
                                // Only 320x240, 640x480 and 1280x720 are offered. Matches are
                                // stored at their own index, which leaves gaps that the next loop
                                // removes. Supported sizes [640x480, 800x600, 1280x720] give
                                // itemArray ["640-480", null, "1280-720"], count 2 and data
                                // ["640-480", "1280-720"]. With no match, data is empty and
                                // showResolutionDialog returns without showing anything.
                                if ((width == 320 && height == 240) || (width == 640 && height == 480) || (width == 1280 && height == 720)) {
                                    itemArray[i] = width + "-" + height;
                                    count++;
                                }
                            }
                            String[] data = new String[count];
                            int index = 0;
                            for (int i = 0; i < itemArray.length; ++i) {
                                String item = itemArray[i];
                                if (item != null) {
                                    data[index++] = item;
                                }
                            }
                            showResolutionDialog(data);
                        }
                    } catch (Exception e) {
                        showAlertDialog("系统提示", "获取分辨率失败，请尝试重新拔插摄像头");
                    }
                } else {
                    showAlertDialog("系统提示", "检测不到摄像头，请尝试重新拔插摄像头");
                }
            }
        });

        exitFullScreenButton = findViewById(R.id.btn_exitFullScreen);

        fullScreenCheckBox = findViewById(R.id.cbx_fullScreen);
        fullScreenCheckBox.setOnCheckedChangeListener(fullScreenListener);

        micMuteCheckBox = findViewById(R.id.cbx_mic_mute);
        micMuteCheckBox.setOnCheckedChangeListener(micMuteListener);

        volumeMuteCheckBox = findViewById(R.id.cbx_volume_mute);
        volumeMuteCheckBox.setOnCheckedChangeListener(volumeMuteListener);

        uvcCameraView = findViewById(R.id.local_view);
        cameraView = uvcCameraView;
        // Routes surface create and destroy events to onSurfaceCreated and onSurfaceDestroy, which
        // start and stop the camera preview.
        cameraView.setCallback(this);
        uvcHelper = UVCCameraHelper.getInstance();
        // Frame format 0 and the preview size are set on the shared helper instance before
        // initUSBMonitor wires in the view and devConnectListener.
        uvcHelper.setDefaultFrameFormat(0);
        uvcHelper.setDefaultPreviewSize(previewWidth, previewHeight);
        uvcHelper.initUSBMonitor(this, cameraView, devConnectListener);

        uvcHelper.setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            @Override
            public void onPreviewResult(byte[] nv21Yuv) {
                // Every non-empty frame marks the camera ready. Frames are sent to the room only
                // while joined, so frames arriving before CONNECTED or during reconnecting are
                // dropped. Each frame is labelled with the preview size, not with its real size.
                if (nv21Yuv != null && nv21Yuv.length > 0) {
                    cameraReady = true;
                    if (rtcEngine != null && joined) {
                        // 构造要发送的视频帧
                        QNVideoFrame frame = new QNVideoFrame();
                        frame.width = previewWidth;
                        frame.height = previewHeight;
                        // The millisecond wall clock is scaled to nanoseconds, so a value t
                        // becomes t × 1,000,000 and the precision stays at 1 ms.
                        frame.timestampNs = System.currentTimeMillis() * 1000000;
                        frame.rotation = 0;
                        frame.buffer = nv21Yuv;
                        // 发送外部采集的视频帧
                        rtcEngine.pushVideoBuffer(videoTrack.getTrackId(), frame);
                    }
                }
            }
        });

        // 获取用于显示远端视频的 SurfaceView
        remoteView = findViewById(R.id.remote_view);

        // Encode and preview formats share the chosen preview size at 20 frames per second, so a
        // resolution change needs a new engine, which is why the picker restarts the room.
        QNVideoFormat videoFormat = new QNVideoFormat(previewWidth, previewHeight, 20);

        // 初始化 QNRTCSetting
        QNRTCSetting setting = new QNRTCSetting();
        // Hardware encoding is off and maintain-resolution is false; the camera facing setting is
        // ANY.
        setting.setCameraID(QNRTCSetting.CAMERA_FACING_ID.ANY)
                .setHWCodecEnabled(false)
                .setMaintainResolution(false)
                .setVideoEncodeFormat(videoFormat)
                .setVideoPreviewFormat(videoFormat);

        // 创建 QNRTCEngine 对象
        rtcEngine = QNRTCEngine.createEngine(this, setting, this);
        // With auto-subscribe on, remote tracks are delivered to onSubscribed without explicit
        // subscribe calls.
        rtcEngine.setAutoSubscribe(true);

        // 创建待发布的视频 QNTrackInfo
        // 此处设置 sourceType 为 QNSourceType.VIDEO_EXTERNAL 表示视频源为外部采集
        // 使用 QNRTCEngine.pushVideoBuffer(String trackId, QNVideoFrame videoFrame) 接口送视频帧
        videoTrack = rtcEngine.createTrackInfoBuilder()
                .setSourceType(QNSourceType.VIDEO_EXTERNAL)
                .setMaster(true)
                .create();
        // Only collected here; onRoomStateChanged publishes the list once the room reports
        // CONNECTED.
        publishedTracks.add(videoTrack);

        // 创建待发布的音频 QNTrackInfo
        audioTrack = rtcEngine.createTrackInfoBuilder()
                .setSourceType(QNSourceType.AUDIO)
                .setBitrate(64000)
                .setMaster(true)
                .create();
        // The audio track uses a 64000 bps bitrate. Both tracks are master tracks.
        publishedTracks.add(audioTrack);

        // 加入房间
        rtcEngine.joinRoom(roomToken);

        // Runs last, after barcodeView has been found and the course read from the intent.
        showBarcode();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (uvcHelper != null) {
            // Registered here and unregistered in onStop, so USB attach and detach events reach
            // devConnectListener only while the activity is started.
            uvcHelper.registerUSB();
        }
        // Measured size and position are known only after layout, so they are read in a posted
        // Runnable. They are captured again on every onStart outside full screen and used to
        // restore the view when full screen is left.
        remoteView.post(new Runnable() {
            @Override
            public void run() {
                // If onStart runs while full screen is on, the full-screen geometry is not
                // captured, so the restore values stay those of the windowed layout.
                if (fullScreenCheckBox.isChecked()) {
                    return;
                }
                originalWidth = remoteView.getMeasuredWidth();
                originalHeight = remoteView.getMeasuredHeight();
                originalX = remoteView.getX();
                originalY = remoteView.getY();
            }
        });
        // Read again on each onStart so full screen uses the current display size.
        WindowManager windowManager = getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (uvcHelper != null) {
            // Pairs with registerUSB in onStart.
            uvcHelper.unregisterUSB();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the camera first, then leaves the room only if it was joined, then destroys the
        // engine. Exceptions from destroy are logged so that super.onDestroy still runs.
        if (uvcHelper != null) {
            uvcHelper.release();
        }
        if (rtcEngine != null) {
            if (joined) {
                rtcEngine.leaveRoom();
                joined = false;
            }
        }
        try {
            if (rtcEngine != null) {
                rtcEngine.destroy();
                Log.i(TAG, "  mEngine.destroy()");
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
        super.onDestroy();
    }

    @Override
    public void onSurfaceCreated(CameraViewInterface cameraViewInterface, Surface surface) {
        Log.e(TAG, "cameraviewCallBack   onSurfaceCreated");
        // Starts the preview only for an opened camera that is not yet marked ready, so repeated
        // surface events do not start it twice.
        if (uvcHelper != null && uvcHelper.isCameraOpened() && !cameraReady) {
            uvcHelper.startPreview(cameraView);
            cameraReady = true;
            Log.e(TAG, "startPreview(mUVCCameraView)");
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface cameraViewInterface, Surface surface, int i, int i1) {

    }

    @Override
    public void onSurfaceDestroy(CameraViewInterface cameraViewInterface, Surface surface) {
        Log.e(TAG, "cameraviewCallBack   onSurfaceDestroy");
        // Mirror of onSurfaceCreated: the preview stops only if it was marked running, and
        // cameraReady is cleared so the next surface can restart it.
        if (uvcHelper != null && uvcHelper.isCameraOpened() && cameraReady) {
            uvcHelper.stopPreview();
            cameraReady = false;
            Log.e(TAG, "stopPreview");
        }
    }

    // 房间状态变化
    @Override
    public void onRoomStateChanged(QNRoomState state) {
        Log.i(TAG, "onRoomStateChanged:" + state.name());
        // States not listed here leave joined unchanged.
        switch (state) {
            case CONNECTED:
                showToast(getString(R.string.connected_to_room));
                // 发布本地 tracks
                rtcEngine.publishTracks(publishedTracks);
                joined = true;
                break;
            case CONNECTING:
                showToast(getString(R.string.connecting_to, ""));
                joined = false;
                break;
            case RECONNECTING:
                showToast(getString(R.string.reconnecting_to_room));
                joined = false;
                break;
            case RECONNECTED:
                showToast(getString(R.string.connected_to_room));
                joined = true;
                break;
        }
    }

    @Override
    public void onLocalPublished(List<QNTrackInfo> list) {
    };

    @Override
    public void onSubscribed(String userId, List<QNTrackInfo> trackInfoList) {
        // Audio tracks are skipped. For video, the lecturer group renders tracks whose user id
        // contains "gardenuser_camera", and every other group renders those containing
        // "lecturer_camera". All matches are drawn into the single remoteView.
        for (QNTrackInfo trackInfo : trackInfoList) {
            if (trackInfo.getTrackKind().equals(QNTrackKind.VIDEO)) {
                if (groupName.equals("讲师组")) {
                    if (trackInfo.getUserId().contains("gardenuser_camera")) {
                        // 讲师组显示用户端摄像头画面
                        rtcEngine.setRenderWindow(trackInfo, remoteView);
                    }
                } else {
                    if (trackInfo.getUserId().contains("lecturer_camera")) {
                        // 其他组显示讲师摄像头画面
                        rtcEngine.setRenderWindow(trackInfo, remoteView);
                    }
                }
            }
        }
    }

    @Override
    public void onRemotePublished(String s, List<QNTrackInfo> list) {
    };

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
    public void onRemoteUnpublished(String s, List<QNTrackInfo> list) {

    }

    @Override
    public void onError(int i, String s) {

    }

    @Override
    public void onStatisticsUpdated(QNStatisticsReport statistics) {
        // Reports with a userId other than the local user's room id (<role>_camera_<user_id>) are
        // ignored. Reports with a null userId are still shown.
        if (statistics.userId != null && !statistics.userId.endsWith("_" + AppUtils.userInfo.getUser_id())){
            return;
        }
        // Bitrates are divided by 1000 to show kbps. Packet loss, resolution and frame rate are
        // shown as reported; reports of any other track kind are ignored.
        if (QNTrackKind.AUDIO.equals(statistics.trackKind)) {
            // 音频统计信息展示
            audioBitrateView.setText("音频码率：" + statistics.audioBitrate / 1000 + " kbps");
            audioPacketLossView.setText("音频丢包率：" + statistics.audioPacketLostRate + " %");
        } else if (QNTrackKind.VIDEO.equals(statistics.trackKind)) {
            // 视频统计信息展示
            videoBitrateView.setText("视频码率：" + statistics.videoBitrate / 1000 + " kbps");
            videoPacketLossView.setText("视频丢包率：" + statistics.videoPacketLostRate + " %");
            resolutionView.setText("视频分辨率：" + statistics.width + " * " + statistics.height);
            frameRateView.setText("视频帧率：" + statistics.frameRate + " 帧");
        }
    }

    @Override
    public void onAudioRouteChanged(QNAudioDevice qnAudioDevice) {

    }

    @Override
    public void onCreateMergeJobSuccess(String s) {

    }

    @Override
    public void onKickedOut(String s) {
        // Being removed by the room shows a toast and leaves through onBackPressed, the same exit
        // path as the back button.
        showToast(getString(R.string.kicked_by_admin));
        onBackPressed();
    }
}
