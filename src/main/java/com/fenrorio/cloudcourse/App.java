/*
 * Application subclass that saves itself in a static context when created, then sets up the video
 * manager, the RTC environment and the analytics SDK. The static dp and sp converters read that
 * context, so they only work after onCreate has run.
 */
package com.fenrorio.cloudcourse;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.fenrorio.custommediaplayer.utils.VideoManager;
import com.qiniu.droid.rtc.QNLogLevel;
import com.qiniu.droid.rtc.QNRTCEnv;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;

public class App extends Application{
    public static Context instance;
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 10 dp at density
     * 2.75 gives 27.5 + 0.5, which becomes 28.
     */
    public static int dpToPx(int value){
        float scaled  = value*instance.getResources().getDisplayMetrics().density;
        return (int)(scaled+0.5F);
    }

    public static int spToPx(int value) {
        float scaled  = value*instance.getResources().getDisplayMetrics().scaledDensity;
        return (int)(scaled+0.5F);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any call to dpToPx or spToPx, which would otherwise throw on a null
        // instance.
        instance = this;
        // Cached videos expire after one day, the download engine is off, the Wi-Fi check is on,
        // and files are saved in a folder under the external storage root.
        VideoManager.getInstance().initApp(this)
                .setVideoExpireDays(1)
                .enableDownloadEngine(false)
                .enableWifiCheck(true)
                .setVideoSavedPath(Environment.getExternalStorageDirectory().getPath()
                        +File.separator+"llplayer"+File.separator);
        QNRTCEnv.setLogLevel(QNLogLevel.INFO);
        QNRTCEnv.init(getApplicationContext());
        QNRTCEnv.setLogFileEnabled(true);
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
    }
}
