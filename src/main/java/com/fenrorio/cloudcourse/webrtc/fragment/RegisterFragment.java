/*
 * Shows a registration form that is inflated once and kept for later view recreations. The form
 * has two click targets, and each starts a LoadTask on the host LoginActivity's handler. The code
 * button checks the phone number and asks ApiClient to send an SMS code for "register". The done
 * button checks nickname, phone, password and code, then calls register. When registration
 * succeeds, the returned user info is stored in AppUtils.userInfo, LiveInfoActivity is opened and
 * the host activity is finished. When the SMS request succeeds, a background countdown disables
 * the code button and updates its label once per second through a Handler.
 */
package com.fenrorio.cloudcourse.webrtc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lx.commlib.LoadTask;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.activity.LiveInfoActivity;
import com.fenrorio.cloudcourse.webrtc.activity.LoginActivity;
import com.fenrorio.cloudcourse.webrtc.api.ApiClient;
import com.fenrorio.cloudcourse.webrtc.api.ApiResponse;
import com.fenrorio.cloudcourse.webrtc.entity.UserInfoBean;

import java.io.IOException;

/**
 * 注册界面
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {

    /**
     * Cached across onCreateView calls, so the views found in initViews and any typed input
     * survive when the fragment's view is recreated.
     */
    private View rootView;
    private TextView doneButton;
    private EditText nicknameInput, phoneInput, captchaInput, passwordInput;
    private TextView getCaptchaButton;

    /**
     * Seconds left before the code can be requested again; decremented on the countdown thread,
     * read by runnables posted to handler, and put back to 60 when a countdown ends.
     */
    int countdown = 60;
    /**
     * Bound to the Looper of the thread that constructs the fragment; the countdown thread uses it
     * to change the button from that thread.
     */
    private Handler handler = new Handler();

    /**
     * Needs rootView already inflated; both buttons are routed to onClick.
     */
    private void initViews() {
        doneButton = rootView.findViewById(R.id.fragment_regiest_regiest_done);
        nicknameInput = rootView.findViewById(R.id.fragment_regiest_nickname);
        phoneInput = rootView.findViewById(R.id.fragment_regiest_phone);
        captchaInput = rootView.findViewById(R.id.fragment_regiest_rege);
        passwordInput = rootView.findViewById(R.id.fragment_regiest_passwd);
        getCaptchaButton = rootView.findViewById(R.id.fragment_regiest_rege_get);

        doneButton.setOnClickListener(this);
        getCaptchaButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only when no view is cached keeps the same widgets, and the same field
        // references, on every later call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_regiest, null);
            initViews();
        }

        // 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootView已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * canLoad copies the trimmed inputs into these fields, and loadData reads them, so canLoad has
     * to run before loadData for each attempt.
     */
    LoadTask registerTask = new LoadTask("RegisterFragment.register") {

        String nickname, phone, captcha, password;

        @Override
        public boolean canLoad() {
            nickname = nicknameInput.getText().toString().trim();
            phone = phoneInput.getText().toString().trim();
            captcha = captchaInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();

            // Checks run in the order nickname, phone, password, code; the first failing field
            // gets the toast and the focus, and nothing is sent.
            if ("".equals(nickname)) {
                Toast.makeText(getContext(), "请输入用户名", Toast.LENGTH_SHORT).show();
                nicknameInput.requestFocus();
                return false;
            }

            // Lengths are counted after trimming, so "abc" (3) is rejected and "abcd" (4) passes.
            if (nickname.length() < 4 || nickname.length() > 10) {
                Toast.makeText(getContext(), "用户名有效长度：4-10", Toast.LENGTH_SHORT).show();
                nicknameInput.requestFocus();
                return false;
            }

            if ("".equals(phone)) {
                Toast.makeText(getContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
                phoneInput.requestFocus();
                return false;
            }

            // The number must start with "1" and be exactly 11 characters long, e.g. "10000000000"
            // passes and a 10-character value fails.
            if (!phone.startsWith("1") || phone.length() != 11) {
                Toast.makeText(getContext(), "请正确输入手机号", Toast.LENGTH_SHORT).show();
                phoneInput.requestFocus();
                return false;
            }

            if ("".equals(password)) {
                Toast.makeText(getContext(), "请输入注册密码", Toast.LENGTH_SHORT).show();
                passwordInput.requestFocus();
                return false;
            }

            if (password.length() < 6 || password.length() > 16) {
                Toast.makeText(getContext(), "密码有效长度：6-16", Toast.LENGTH_SHORT).show();
                passwordInput.requestFocus();
                return false;
            }

            if ("".equals(captcha)) {
                Toast.makeText(getContext(), "请输入短信验证码", Toast.LENGTH_SHORT).show();
                captchaInput.requestFocus();
                return false;
            }

            // The code must be 4 to 8 characters; once every check passes, the loading dialog is
            // shown before true is returned, which requires the context to be a LoginActivity.
            if (captcha.length() < 4 || captcha.length() > 8) {
                Toast.makeText(getContext(), "验证码有效长度：4-8", Toast.LENGTH_SHORT).show();
                captchaInput.requestFocus();
                return false;
            }

            ((LoginActivity) getContext()).showLoadingDialog("正在注册,请稍候...", 20, false, false);
            return true;
        }

        @Override
        public String loadData() throws IOException {
            ApiResponse response = ApiClient.getInstance().register(nickname, password, phone, captcha);
            // Code 1 is success: the first element of the data array holds a "userinfo" object,
            // which is re-serialised and parsed into UserInfoBean and then stored globally. The
            // method returns an empty string on success, and the server's message for any other
            // code.
            if (response.getCode() == 1) {
                AppUtils.userInfo = AppUtils.fromJson(response.getData().get(0).getAsJsonObject().get("userinfo").getAsJsonObject().toString(), UserInfoBean.class);
                return "";
            } else {
                return response.getMessage();
            }
        }

        @Override
        public void onSuccess() {
            Toast.makeText(getContext(), getResources().getString(R.string.regiest_success), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getContext(), LiveInfoActivity.class);
            startActivity(intent);
            // Finishing the host removes the login screen from the back stack once the user is
            // registered.
            getActivity().finish();
        }

        @Override
        public void onError(Exception e) {
            // Shows the exception's own message as the toast text.
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Uses the same phone rules as registerTask, but checks only the phone field.
     */
    LoadTask captchaTask = new LoadTask("RegisterFragment.getCaptcha") {
        String phone;

        @Override
        public boolean canLoad() {
            phone = phoneInput.getText().toString().trim();

            if ("".equals(phone)) {
                Toast.makeText(getContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
                phoneInput.requestFocus();
                return false;
            }

            if (!phone.startsWith("1") || phone.length() != 11) {
                Toast.makeText(getContext(), "请正确输入手机号", Toast.LENGTH_SHORT).show();
                phoneInput.requestFocus();
                return false;
            }

            ((LoginActivity) getContext()).showLoadingDialog("正在获取验证码,请稍候...", 20, false, false);
            return true;
        }

        @Override
        public String loadData() throws IOException {
            // The "register" argument selects the purpose of the SMS code; any code other than 1
            // returns the server's message.
            ApiResponse response = ApiClient.getInstance().sendSms(phone, "register");
            if (response.getCode() == 1) {
                return "";
            } else {
                return response.getMessage();
            }
        }

        @Override
        public void onSuccess() {
            Toast.makeText(getContext(), getResources().getString(R.string.msg_send_success), Toast.LENGTH_SHORT).show();
            // A new countdown thread is started on every successful send; its first posted update
            // disables the button.
            new Thread(new CountdownTask()).start();
        }

        @Override
        public void onError(Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
        }
    };

    @Override
    public void onClick(View v) {
        LoadTask task;
        // Views with any other id are ignored.
        switch (v.getId()) {
            case R.id.fragment_regiest_regiest_done:
                task = registerTask;
                break;

            case R.id.fragment_regiest_rege_get:
                task = captchaTask;
                break;

            default:
                return;
        }

        // Both tasks run on LoginActivity's handler, so the host must be a LoginActivity.
        task.start(((LoginActivity) getActivity()).getHandler());
    }

    /**
     * Runs off the main thread and touches the button only through posted runnables. Each runnable
     * reads countdown when it executes, not when it was posted. Starting from 60, the first pass
     * sets 59 and shows "59s"; the last pass shows "0s". One second later the button is enabled
     * again with its resend label.
     */
    class CountdownTask implements Runnable {

        @Override
        public void run() {
            while (countdown > 0) {
                countdown--;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getCaptchaButton.setEnabled(false);
                        getCaptchaButton.setText(countdown + "s");
                    }
                });

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interruption is only logged, and the loop goes on counting.
                    e.printStackTrace();
                }

            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    getCaptchaButton.setEnabled(true);
                    getCaptchaButton.setText("重新发送");
                }
            });

            // Put back so the next successful request counts from 60 again.
            countdown = 60;
        }
    }
}
