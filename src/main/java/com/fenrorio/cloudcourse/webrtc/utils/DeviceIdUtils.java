/*
 * Builds one device identifier by joining the IMEI, Wi-Fi MAC address, Bluetooth address and
 * Android ID, then hashing the joined text with MD5. Each source helper returns an empty string
 * when its value is empty or its lookup throws. An unavailable source therefore adds nothing to
 * the joined text instead of breaking the whole id.
 */
package com.fenrorio.cloudcourse.webrtc.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class DeviceIdUtils {
    /**
     * Throws and falls back to empty when the device has no Bluetooth adapter, since
     * getDefaultAdapter then returns null.
     */
    private static String getBluetoothId() {
        try {
            String bluetoothId = BluetoothAdapter.getDefaultAdapter().getAddress();
            Log.e("DeviceUtils", "BlueToothId--->" + bluetoothId);
            if (TextUtils.isEmpty(bluetoothId)) return "";
            return bluetoothId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 获取设备唯一标识
    public static String getDeviceId(Context context) {
        try {
            // The join order is part of the id: reordering these lines changes the hash for every
            // device.
            String combinedId = "";
            combinedId += getImei(context);
            combinedId += getMacAddress(context);
            combinedId += getBluetoothId();
            // Current versions deny the IMEI and give every device the same placeholder addresses.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) combinedId += androidId;
            Log.e("DeviceUtils", "combinedId--->" + combinedId);
            // Yields 32 lowercase hex characters, or empty if hashing failed, which the next check
            // passes on as empty.
            String md5CombinedId = Md5Utils.md5(combinedId);
            Log.e("DeviceUtils", "md5CombinedId--->" + md5CombinedId);
            if (TextUtils.isEmpty(md5CombinedId)) return "";
            return md5CombinedId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission this throws, and the catch turns that into an
            // empty part.
            String deviceId = tm.getDeviceId();
            Log.e("DeviceUtils", "deviceId--->" + deviceId);
            if (TextUtils.isEmpty(deviceId)) return "";
            return deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String Macid = wifi.getConnectionInfo().getMacAddress();
            Log.e("DeviceUtils", "Macid--->" + Macid);
            if (TextUtils.isEmpty(Macid)) return "";
            return Macid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
