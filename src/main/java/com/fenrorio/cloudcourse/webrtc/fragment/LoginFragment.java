/*
 * Login screen with two panels in one layout, a login form and a password-reset form, switched by
 * toggling their visibility. A valid login click first runs a permission check, and its finish
 * callback starts loginTask on the activity's handler. On success, loginTask stores the parsed
 * user in AppUtils.userInfo, saves credentials when auto-login is on, and opens LiveInfoActivity.
 * The reset panel uses captchaTask to request an SMS code and resetPwdTask to submit the new
 * password. The shared countdown field links the captcha button's countdown thread to
 * resetPwdTask, which cuts the countdown short after a successful reset.
 */
package com.fenrorio.cloudcourse.webrtc.fragment;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lx.commlib.LoadTask;
import com.example.lx.commlib.Utils;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.activity.LiveInfoActivity;
import com.fenrorio.cloudcourse.webrtc.activity.LoginActivity;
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

/**
 * Serves as the click listener for every clickable view wired in initViews, so each new button
 * needs both a setOnClickListener call there and a case in onClick.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private TextView phoneView;
    private TextView pwdView;
    private TextView autoLoginView;
    private TextView loginButton;
    private TextView versionView;
    private TextView turnToFindPwdView;
    /**
     * Set from LoginPrefs in restoreAutoLogin and flipped by the auto-login view;
     * loginTask.onSuccess reads it to decide whether the typed phone and password are saved.
     */
    boolean autoLogin=false;

    private LinearLayout loginLayout;
    private LinearLayout findPwdLayout;
    private TextView backToLoginView,findPwdView;
    private TextView captchaGetView;
    private EditText findPwdPhoneEdit, findPwdCaptchaEdit, findPwdPwdEdit, findPwdConfirmEdit;

    /**
     * The fields capture the trimmed inputs in canLoad, so loadData uses those strings rather than
     * reading the views.
     */
    LoadTask loginTask = new LoadTask("LoginFragment.login") {
        String phone;
        String password;

        @Override
        public void onError(Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean canLoad() {
            // No validation happens here and canLoad always returns true, because onClick has
            // already checked the phone and password before requesting permissions.
            phone = phoneView.getText().toString().trim();
            password = pwdView.getText().toString().trim();
            ((LoginActivity) getContext()).showLoadingDialog("正在登录,请稍候...", 20, false, false);
            return true;
        }

        @Override
        public String loadData() throws IOException {
            String msg = "";
            ApiResponse res = ApiClient.getInstance().login(phone, password);
            // Response code 1 means success; any other code returns the server message instead of
            // an empty string.
            if (res.getCode() == 1) {
                // Takes the "userinfo" object from the first element of the data array, turns it
                // back into a JSON string and parses that into UserInfoBean for app-wide use.
                AppUtils.userInfo = AppUtils.fromJson(res.getData().get(0).getAsJsonObject().get("userinfo").getAsJsonObject().toString(), UserInfoBean.class);
            } else {
                msg = res.getMessage();
            }

            return msg;
        }

        @Override
        public void onSuccess() {
            if (autoLogin) {
                // Credentials are stored only after a successful login, so restoreAutoLogin never
                // refills the form with a pair that failed.
                LoginPrefs.getInstance().saveLogin(phone, password);
            }
            Toast.makeText(getContext(), getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getContext(), LiveInfoActivity.class);
            startActivity(intent);
            // Finishing the hosting activity removes the login screen from the back stack, so Back
            // from LiveInfoActivity does not return here.
            getActivity().finish();
        }

        @Override
        public void onFinish() {

        }
    };

    LoadTask resetPwdTask = new LoadTask("RegisterFragment.register") {
        // Fields start as empty strings and are overwritten from the reset form each time canLoad
        // runs.
        String phone = "", password = "", captcha = "", confirm = "";

        @Override
        public void onError(Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean canLoad() {
            phone = findPwdPhoneEdit.getText().toString().trim();
            captcha = findPwdCaptchaEdit.getText().toString().trim();
            password = findPwdPwdEdit.getText().toString().trim();
            confirm = findPwdConfirmEdit.getText().toString().trim();
            // focusView ends up as the first field that fails a check. Checks run in order, so only
            // one message is shown at a time.
            EditText focusView = null;
            if ("".equals(phone)) {
                Toast.makeText(getContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
                focusView = findPwdPhoneEdit;
            } else if (!phone.startsWith("1") || phone.length() != 11) {
                Toast.makeText(getContext(), "请正确输入手机号", Toast.LENGTH_SHORT).show();
                focusView = findPwdPhoneEdit;
            } else if ("".equals(captcha)) {
                Toast.makeText(getContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
                focusView = findPwdCaptchaEdit;
            } else if ("".equals(password)) {
                Toast.makeText(getContext(), "请输入密码", Toast.LENGTH_SHORT).show();
                focusView = findPwdPwdEdit;
            } else if (password.length() < 6 || password.length() > 16) {
                Toast.makeText(getContext(), "密码有效长度:6-16", Toast.LENGTH_SHORT).show();
                focusView = findPwdPwdEdit;
            } else if ("".equals(confirm)) {
                Toast.makeText(getContext(), "请输入确认密码", Toast.LENGTH_SHORT).show();
                focusView = findPwdConfirmEdit;
            } else if (!password.equals(confirm)) {
                // Compared only after both fields are non-empty and the password length is valid,
                // so a mismatch message always refers to two filled-in values.
                Toast.makeText(getContext(), "两次密码输入不一致", Toast.LENGTH_SHORT).show();
                focusView = findPwdConfirmEdit;
            }
            if (null != focusView) {
                focusView.requestFocus();
            } else {
                ((LoginActivity) getContext()).showLoadingDialog(null, 20, false, false);
                return true;
            }
            return false;
        }

        @Override
        public String loadData() throws IOException {
            String msg = "";
            ApiResponse res = ApiClient.getInstance().resetPassword(phone, password, captcha);
            // Only code 1 counts as success; otherwise the server message becomes the result, and
            // on code 1 the result stays "".
            if (res.getCode() != 1) {
                msg = res.getMessage();
            }

            return msg;
        }

        @Override
        public void onSuccess() {
            Toast.makeText(getContext(), "密码修改成功", Toast.LENGTH_SHORT).show();
            findPwdPhoneEdit.setText("");
            findPwdCaptchaEdit.setText("");
            findPwdPwdEdit.setText("");
            findPwdConfirmEdit.setText("");
            // countdown stays at 60 when no countdown thread is running, so a lower value means
            // one is active. Setting it to 0 makes that thread leave its loop after its current
            // sleep, re-enable the captcha button and reset the value. For example, 42 becomes 0,
            // and the loop ends at its next check.
            if (countdown < 60) {
                countdown = 0;
            }
            loginLayout.setVisibility(View.VISIBLE);
            // Switches back to the login panel with the reset fields already cleared.
            findPwdLayout.setVisibility(View.GONE);
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Requests an SMS code for the phone in the reset form, tagged "resetpwd" for the server.
     */
    LoadTask captchaTask = new LoadTask("LoginFragment.getCaptcha") {
        String phone;

        @Override
        public void onError(Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean canLoad() {
            phone = findPwdPhoneEdit.getText().toString().trim();
            if ("".equals(phone)) {
                Toast.makeText(getContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
            } else if (!phone.startsWith("1") || phone.length() != 11) {
                Toast.makeText(getContext(), "请正确输入手机号", Toast.LENGTH_SHORT).show();
            } else {
                ((LoginActivity) getContext()).showLoadingDialog("正在获取验证码,请稍候...", 20, false, false);
                return true;
            }
            // Reached only when one of the phone checks failed, and both failing cases concern the
            // phone field, so that field always gets focus.
            findPwdPhoneEdit.requestFocus();
            return false;
        }

        @Override
        public String loadData() throws IOException {
            String msg = "";
            ApiResponse res = ApiClient.getInstance().sendSms(phone, "resetpwd");
            if (res.getCode() != 1) {
                msg = res.getMessage();
            }

            return msg;
        }

        @Override
        public void onSuccess() {
            Toast.makeText(getContext(), getResources().getString(R.string.msg_send_success), Toast.LENGTH_SHORT).show();
            // Each successful send starts a new thread; the button is disabled by the first update
            // the thread posts.
            new Thread(new CountdownRunnable()).start();
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Volatile because the countdown thread decrements it while resetPwdTask.onSuccess on the UI
     * side may set it to 0. A value of 60 marks the idle state.
     */
    volatile int countdown = 60;
    /**
     * A Handler built with no arguments binds to the looper of the thread constructing the
     * fragment, and the countdown thread posts its view updates through it to run there.
     */
    private Handler handler = new Handler();

    class CountdownRunnable implements Runnable{
        @Override
        public void run() {
            // Each pass decrements, posts a UI update, then sleeps one second. From 60 the first
            // label reads about "59s" and the loop runs about 60 seconds. The posted runnable
            // reads countdown when it runs, so the label shows the value at that moment.
            while(countdown>0){
                countdown--;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        captchaGetView.setEnabled(false);
                        captchaGetView.setText(countdown+"s");
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Re-enables the button once the loop ends, whether it counted down fully or
                    // was cut short by resetPwdTask.
                    captchaGetView.setEnabled(true);
                    captchaGetView.setText("重新发送");
                }
            });
            // Restores the idle value so the next send starts a full countdown and resetPwdTask's
            // "< 60" check sees no active countdown.
            countdown = 60;
        }
    }

    /**
     * Syncs the auto-login icon with the stored flag, and when the flag is on, fills the phone and
     * password fields from the saved pair, using "" for null values.
     */
    private void restoreAutoLogin() {
        autoLogin = LoginPrefs.getInstance().isAutoLogin();
        if (autoLogin) {

            Drawable drawable = getResources().getDrawable(R.mipmap.selected);
            // setCompoundDrawables uses the drawable's existing bounds, so without setBounds the
            // icon would be drawn with zero size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            autoLoginView.setCompoundDrawables(drawable, null, null, null);

            KeyValueBean kvBean = LoginPrefs.getInstance().getLoginInfo();
            String phone = kvBean.getKey();
            String pwd = kvBean.getValue();
            phoneView.setText(null == phone ? "" : phone);
            pwdView.setText(null == pwd ? "" : pwd);
        } else {
            Drawable drawable = getResources().getDrawable(R.mipmap.unselect);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            autoLoginView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Asks for phone-state, storage and camera permissions through HiPermission. Only onFinish
     * does anything, so login starts from that callback and nowhere else.
     */
    private void requestPermissions() {

        List<PermissionItem> permissonItems = new ArrayList<>();
        permissonItems.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, Utils.getPermissionDescription(Manifest.permission.READ_PHONE_STATE), R.drawable.permission_ic_phone));
        permissonItems.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE, Utils.getPermissionDescription(Manifest.permission.READ_EXTERNAL_STORAGE), R.drawable.permission_ic_storage));
        permissonItems.add(new PermissionItem(Manifest.permission.CAMERA, Utils.getPermissionDescription(Manifest.permission.CAMERA), R.drawable.permission_ic_camera));

        HiPermission.create(getContext())
                .permissions(permissonItems)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {
                    }

                    // Login starts once the permission check has finished
                    @Override
                    public void onFinish() {
                        // Runs loginTask on the hosting LoginActivity's handler, so this fragment
                        // must be hosted by LoginActivity.
                        loginTask.start(((LoginActivity) getActivity()).getHandler());
                    }

                    @Override
                    public void onDeny(String permisson, int position) {
                    }

                    @Override
                    public void onGuarantee(String permisson, int position) {
                    }
                });
    }

    /**
     * Binds the views from the layout, routes their clicks to onClick, and restores auto-login
     * state last, because restoreAutoLogin needs autoLoginView, phoneView and pwdView already
     * assigned.
     */
    private void initViews() {
        phoneView = rootView.findViewById(R.id.fragment_login_phone);
        pwdView = rootView.findViewById(R.id.fragment_login_pwd);
        autoLoginView = rootView.findViewById(R.id.fragment_login_auto_login);
        loginButton = rootView.findViewById(R.id.fragment_login_login);
        turnToFindPwdView = rootView.findViewById(R.id.tv_turn2FindPwd);
        versionView = rootView.findViewById(R.id.fragment_version);

        autoLoginView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        turnToFindPwdView.setOnClickListener(this);
        versionView.setOnClickListener(this);

        loginLayout = rootView.findViewById(R.id.layout_login);
        findPwdLayout = rootView.findViewById(R.id.layout_find_pwd);
        findPwdPhoneEdit = rootView.findViewById(R.id.et_phone_findPwd);
        findPwdCaptchaEdit = rootView.findViewById(R.id.et_captcha_findPwd);
        findPwdPwdEdit = rootView.findViewById(R.id.et_pwd_findPwd);
        findPwdConfirmEdit = rootView.findViewById(R.id.et_pwd2_findPwd);
        captchaGetView = rootView.findViewById(R.id.tv_captchaGet);
        backToLoginView = rootView.findViewById(R.id.tv_backToLogin);
        findPwdView = rootView.findViewById(R.id.tv_findPwd);
        captchaGetView.setOnClickListener(this);
        backToLoginView.setOnClickListener(this);
        findPwdView.setOnClickListener(this);

        this.restoreAutoLogin();
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and reused, so initViews and its listener wiring
        // run only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_login, null);
            this.initViews();
        }
        ViewGroup vg = (ViewGroup) rootView.getParent();
        // A view can have only one parent, so the cached view is removed from any previous
        // container before it is returned to be attached again.
        if (vg != null) {
            vg.removeView(rootView);
        }
        return rootView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_login_auto_login:
                // Flips the flag and its check icon together; the new flag is saved at once, but
                // credentials are saved only after a successful login.
                if (autoLogin) {

                    Drawable drawable = getResources().getDrawable(R.mipmap.unselect);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    autoLoginView.setCompoundDrawables(drawable, null, null, null);
                    autoLogin = false;
                } else {
                    Drawable drawable = getResources().getDrawable(R.mipmap.selected);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    autoLoginView.setCompoundDrawables(drawable, null, null, null);
                    autoLogin = true;
                }
                LoginPrefs.getInstance().saveAutoLogin(autoLogin);
                break;
            case R.id.fragment_login_login:
                String phone = phoneView.getText().toString().trim();
                String pwd = pwdView.getText().toString().trim();
                TextView focusView = null;
                // Uses the same phone rules as the reset form but no password-length check; only
                // an empty password is rejected here.
                if ("".equals(phone)) {
                    Toast.makeText(getContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
                    focusView = phoneView;
                } else if (!phone.startsWith("1") || phone.length() != 11) {
                    Toast.makeText(getContext(), "请正确输入手机号", Toast.LENGTH_SHORT).show();
                    focusView = phoneView;
                } else if ("".equals(pwd)) {
                    Toast.makeText(getContext(), "请输入密码", Toast.LENGTH_SHORT).show();
                    focusView = pwdView;
                } else {
                    // On valid input, login is deferred to the permission callback, and the early
                    // return skips the focus step below.
                    requestPermissions();
                    return;
                }
                if (null != focusView) {
                    focusView.requestFocus();
                }
                break;
            case R.id.tv_turn2FindPwd:
                loginLayout.setVisibility(View.GONE);
                findPwdLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.tv_captchaGet:
                // Phone validation happens in captchaTask.canLoad, which focuses the phone field
                // when the number is invalid.
                captchaTask.start(((LoginActivity) getActivity()).getHandler());
                break;
            case R.id.tv_backToLogin:
                loginLayout.setVisibility(View.VISIBLE);
                findPwdLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_findPwd:
                // All reset validation runs in resetPwdTask.canLoad; the click only starts the
                // task.
                resetPwdTask.start(((LoginActivity) getActivity()).getHandler());
                break;
            case R.id.fragment_version:
                //判断新版本
                ((LoginActivity) getActivity()).getHandler().sendEmptyMessage(AppUtils.checkVersionTag.hashCode());
                break;
        }
    }
}
