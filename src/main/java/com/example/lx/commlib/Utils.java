/*
 * Two static helpers: one builds a randomly named JPEG path in an imgCache_app folder on external
 * storage and makes sure that folder exists, and the other maps an Android permission name to a
 * short Chinese description.
 */
package com.example.lx.commlib;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.example.lx.commlib.download.RandomUtils;

import java.io.File;

public class Utils {

    /**
     * 创建图片缓存文件，kzm 依次拼接为扩展名
     */
    public static File createImageCacheFile(Context context, String... kzm) throws Exception {
        // Each extension gets its own leading dot, so a kzm of "a" and "b" yields a name like <16
        // random chars>.a.b.jpg, and with no kzm it is just <random>.jpg.
        StringBuilder sb = new StringBuilder();
        for (String string : kzm) {
            sb.append('.');
            sb.append(string);
        }

        String result = Environment.getExternalStorageDirectory().toString() + "/imgCache_app/" + RandomUtils.randomString(16) +
                sb.toString() + ".jpg";
        // Only the parent folder is created here, so the returned File may not exist on disk yet.
        File file = new File(result);
        /**判断文件创建的存储文件夹是否存在，并判断是否手机内存街道用完*/
        if (file.getParentFile().exists()) {
            return file;
        } else if (file.getParentFile().mkdirs()) {
            return file;
        } else {
            // Reached when the folder is missing and mkdirs could not create it. The message comes
            // from the memory_is_not_enough string resource.
            throw new Exception(context.getString(R.string.memory_is_not_enough));
        }
    }

    public static String getPermissionDescription(String permission) {
        // Unknown permissions return the empty string, and a null permission throws
        // NullPointerException because equals is called on it. Related permissions share one
        // label, for example both location permissions give the same text.
        String result = "";
        if (permission.equals(Manifest.permission.CAMERA)) {
            result = "相机";
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            result = "定位";
        } else if (permission.equals(Manifest.permission.READ_CALENDAR) || permission.equals(Manifest.permission.WRITE_CALENDAR)) {
            result = "读写日历";
        } else if (permission.equals(Manifest.permission.READ_CONTACTS) || permission.equals(Manifest.permission.WRITE_CONTACTS) || permission.equals(Manifest.permission.GET_ACCOUNTS)) {
            result = "读写通讯录";
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            result = "录音";
        } else if (permission.equals(Manifest.permission.READ_PHONE_STATE) || permission.equals(Manifest.permission.CALL_PHONE) || permission.equals(Manifest.permission.READ_CALL_LOG) || permission.equals(Manifest.permission.WRITE_CALL_LOG)|| permission.equals(Manifest.permission.USE_SIP)|| permission.equals(Manifest.permission.PROCESS_OUTGOING_CALLS)|| permission.equals("com.android.voicemail.permission.ADD_VOICEMAIL")) {
            result = "获取手机信息";
        } else if (permission.equals(Manifest.permission.BODY_SENSORS)) {
            result = "获取各传感器数据";
        } else if (permission.equals(Manifest.permission.SEND_SMS) ||permission.equals(Manifest.permission.RECEIVE_SMS)
                 ||permission.equals(Manifest.permission.READ_SMS) || permission.equals("android.permission.RECEIVE_WAP_PUSH") ||permission.equals("android.permission.RECEIVE_MMS")) {
            result = "读写短信";
        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            result = "读写手机存储";
        }
        return result;
    }

}
