/*
 * Stores the saved mobile and password, an auto-login flag and a preview width and height in one
 * private SharedPreferences file. Every method reopens that file through App.instance, so
 * App.instance must be set before any call. Each setter writes its keys and commits synchronously.
 * The getters fall back to defaults when nothing was saved: empty strings, false, 320 and 240.
 */
package com.fenrorio.cloudcourse.webrtc.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrorio.cloudcourse.App;
import com.fenrorio.cloudcourse.webrtc.entity.KeyValueBean;

public class LoginPrefs {
    private static LoginPrefs instance;
    /**
     * All keys live in this one file. Renaming it or any key below makes previously saved values
     * unreadable.
     */
    private final String prefsName = "LOGIN_USER_INFO";
    private final String firstRunKey = "IS_FRIST_RUN";
    private final String mobileKey = "USER_MOBILE";
    private final String pwdKey = "USER_PWD";
    private final String autoLoginKey = "AUTO_LOGIN";
    private final String previewWidthKey = "PREVIEW_WIDTH";
    private final String previewHeightKey = "PREVIEW_HRIGHT";

    /**
     * Lazily created on first use. It holds only constant key names, so it carries no per-user
     * state of its own.
     */
    public static LoginPrefs getInstance() {
        if (instance == null) {
            instance = new LoginPrefs();
        }
        return instance;
    }

    //保存登录信息
    public void saveLogin(String mobile, String pwd) {
        SharedPreferences preferences = App.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Mobile and password go through one editor, so the single commit stores both together.
        edit.putString(mobileKey, mobile);
        edit.putString(pwdKey, pwd);
        edit.commit();
    }

    public void saveAutoLogin(boolean isAutoLogin) {
        SharedPreferences preferences = App.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(autoLoginKey, isAutoLogin);
        edit.commit();
    }

    //获取用户登录信息
    public KeyValueBean getLoginInfo() {
        // The key carries the mobile and the value carries the password. Both are "" rather than
        // null when nothing was saved, so callers should test for emptiness.
        KeyValueBean kv = new KeyValueBean();
        SharedPreferences preferences = App.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String mobile = preferences.getString(mobileKey, "");
        String pwd = preferences.getString(pwdKey, "");
        kv.setKey(mobile);
        kv.setValue(pwd);
        return kv;
    }

    //保存预览宽度
    public void savePreviewWidth(int width) {
        SharedPreferences preferences = App.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(previewWidthKey, width);
        edit.commit();
    }

    //保存预览高度
    public void savePreviewHeight(int height) {
        SharedPreferences preferences = App.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(previewHeightKey, height);
        edit.commit();
    }

    //获取预览宽度
    public int getPreviewWidth() {
        SharedPreferences preferences = App.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Returns 320 until savePreviewWidth has been called.
        return preferences.getInt(previewWidthKey, 320);
    }

    //获取预览高度
    public int getPreviewHeight() {
        SharedPreferences preferences = App.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Returns 240 until savePreviewHeight has been called.
        return preferences.getInt(previewHeightKey, 240);
    }

    //获取是否进行自动登录
    public boolean isAutoLogin() {
        SharedPreferences preferences = App.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults to false, so auto-login stays off until saveAutoLogin(true) has been committed.
        return preferences.getBoolean(autoLoginKey, false);
    }

}
