/*
 * Shows a splash screen, then chooses between the login page and an automatic login. onCreate
 * posts a delayed handler message. onLoadMessage reads the saved auto-login flag and credentials,
 * then either opens LoginActivity or asks for runtime permissions through HiPermission. When the
 * permission request finishes, loginTask logs in through ApiClient and stores the parsed user in
 * AppUtils.userInfo. Its onSuccess opens LiveInfoActivity and its onError opens LoginActivity. The
 * start message and loginTask both report back through the shared handler, and every path that
 * leaves the screen calls finish(), which is routed to finishSelf.
 */
package com.fenrorio.cloudcourse.webrtc.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.example.lx.commlib.LoadTask;
import com.example.lx.commlib.Utils;
import com.example.lx.commlib.base.BaseActivity;
import com.google.gson.JsonObject;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.api.ApiClient;
import com.fenrorio.cloudcourse.webrtc.api.ApiResponse;
import com.fenrorio.cloudcourse.webrtc.api.LoginPrefs;
import com.fenrorio.cloudcourse.webrtc.entity.KeyValueBean;
import com.fenrorio.cloudcourse.webrtc.entity.UserInfoBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

public class StartPageActivity extends BaseActivity {
    /**
     * Delay before the start message is delivered; 2000 means the splash stays for two seconds.
     */
    private final int splashDelayMs = 2000;//启动页消失延迟的毫秒数
    /**
     * Used only through its hashCode, which serves as the Message.what value for both sending and
     * matching.
     */
    private final String startMessageKey = "START_MAIN_ACTIVITY";//启动页请求跳转到主页消息key

    @Override
    protected void onLoadMessage(Message message) {
        super.onLoadMessage(message);
        // Only the message posted in onCreate matches; any other message is left to the superclass
        // call above.
        if (message.what == startMessageKey.hashCode()) {
            Intent intent = null;
            if (LoginPrefs.getInstance().isAutoLogin()) {//要进行自动登陆
                KeyValueBean keyValueBean = LoginPrefs.getInstance().getLoginInfo();
                String phone = keyValueBean.getKey();
                String psd = keyValueBean.getValue();
                // Both phone and password must be non-empty. The early return skips the
                // startActivity and finish below, because the permission callbacks and loginTask
                // do their own navigation and finishing.
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(psd)) {//已保存过登陆信息，申请权限后自动登陆
                    requestPermissionsAndLogin();
                    return;
                } else {//没登陆信息跳转到登陆页
                    intent = new Intent(this, LoginActivity.class);
                }
            } else {//不自动登陆，跳转到登陆

                intent = new Intent(this, LoginActivity.class);
            }
            // Both branches that reach this point have set intent to LoginActivity, so it is never
            // null here.
            startActivity(intent);
            finish();
        }

    }

    /**
     * 加载权限，成功之后就会进行登录操作
     */
    private void requestPermissionsAndLogin() {

        // Four permissions are requested together: phone state, external storage read, camera and
        // audio recording. The audio entry reuses the phone icon.
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        permissionItems.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, // 在这里写入你想要的权限
                Utils.getPermissionDescription(Manifest.permission.READ_PHONE_STATE), R.drawable.permission_ic_phone));
        permissionItems.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE,
                Utils.getPermissionDescription(Manifest.permission.READ_EXTERNAL_STORAGE), R.drawable.permission_ic_storage));
        permissionItems.add(new PermissionItem(Manifest.permission.CAMERA,
                Utils.getPermissionDescription(Manifest.permission.CAMERA), R.drawable.permission_ic_camera));
        permissionItems.add(new PermissionItem(Manifest.permission.RECORD_AUDIO, //录音
                Utils.getPermissionDescription(Manifest.permission.RECORD_AUDIO), R.drawable.permission_ic_phone));

        // Only onFinish starts the login task. onClose (the request closed or a
        // permission refused) goes to the login page instead.
        HiPermission.create(this)
                .permissions(permissionItems)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onFinish() {
                        loginTask.start(handler);//加载函数，开始登陆操作
                    }

                    @Override
                    public void onClose() {
                        startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
                        finish();
                    }

                    @Override
                    public void onGuarantee(String permission, int position) {

                    }

                    @Override
                    public void onDeny(String permission, int position) {

                    }
                });

    }

    /**
     * 登陆的loginTask
     */
    LoadTask loginTask = new LoadTask("StartPageActivity.login") {
        // Set by canLoad and read by loadData, so canLoad must run first for the login call to
        // have credentials.
        String phone;
        String psd;

        @Override
        public boolean canLoad() {
            // The credentials are read again from LoginPrefs at load time. This always returns
            // true, so no emptiness check happens here; onLoadMessage already made that check
            // before starting the task.
            KeyValueBean keyValueBean = LoginPrefs.getInstance().getLoginInfo();
            phone = keyValueBean.getKey();
            psd = keyValueBean.getValue();
            return true;
        }

        @Override
        public String loadData() throws IOException {
            String err = "";
            ApiResponse resp = ApiClient.getInstance().login(phone, psd);
            // A code of 1 counts as success. The "userinfo" object inside the first data element
            // is turned back into a JSON string and parsed into UserInfoBean. It is then stored
            // globally, where CourseNowAdapter later reads its group name. Otherwise the server
            // message becomes the returned error text, and success returns an empty string.
            if (resp.getCode() == 1) {
                JsonObject jsonObject = resp.getData().get(0).getAsJsonObject();
                AppUtils.userInfo = AppUtils.fromJson(jsonObject.get("userinfo").getAsJsonObject().toString(), UserInfoBean.class);
            } else {
                err = resp.getMessage();
            }
            return err;
        }

        @Override
        public void onSuccess() {//登陆成功，进入直播课列表
            Intent intent = new Intent(StartPageActivity.this, LiveInfoActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onError(Exception e) {//登陆失败，到登陆界面
            Intent intent = new Intent(StartPageActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onFinish() {

        }
    };

    @Override
    public void finish() {
        // Every finish() call in this class, including those from the callbacks and loginTask,
        // goes to BaseActivity's finishSelf instead of the framework finish.
        finishSelf();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status bar is requested only on API 19 and above, where the flag exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_start_page);
        // 延迟splashDelayMs毫秒发送跳转消息
        handler.sendEmptyMessageDelayed(startMessageKey.hashCode(), splashDelayMs);
    }
}
