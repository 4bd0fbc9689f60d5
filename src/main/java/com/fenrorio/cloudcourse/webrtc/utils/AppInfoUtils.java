package com.fenrorio.cloudcourse.webrtc.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfoUtils {
    /**
     * The versionName of this app's package, or "" if the package manager does not know it.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
