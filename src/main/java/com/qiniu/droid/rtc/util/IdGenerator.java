package com.qiniu.droid.rtc.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids, token decoding and device facts for the engine and its reports.
 */
public class IdGenerator {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * A peer id made of a stream id and a connection id, e.g. "s1-c1" or "s1-".
     */
    public static String generate(String streamId, String connId) {
        return streamId + "-" + connId;
    }

    public static long nextId() {
        return NEXT_ID.incrementAndGet();
    }

    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * URL-safe Base64 (padding optional) to UTF-8 text; null if the input is not Base64, e.g. holds
     * a character outside the URL-safe alphabet.
     */
    public static String decode(String encoded) {
        if (encoded == null || !encoded.matches("[A-Za-z0-9_-]*={0,2}")) {
            return null;
        }
        try {
            return new String(Base64.decode(encoded, Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String getBundleId(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isToday(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
