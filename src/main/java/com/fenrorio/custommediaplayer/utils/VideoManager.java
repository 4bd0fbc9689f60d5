package com.fenrorio.custommediaplayer.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.OkHttpClient;

/**
 * The player module's configuration, set once by the application, and the HTTP client the players
 * use to ask the video cloud.
 */
public class VideoManager {
    private static VideoManager instance;

    private final OkHttpClient client = new OkHttpClient();
    private Application app;
    private boolean wifiCheck;
    // Settings of the download engine (videos kept under the saved path for the expiry days). The
    // players stream, as the app has the engine off.
    private int videoExpireDays;
    private boolean downloadEngine;
    private String videoSavedPath;

    public static synchronized VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    public VideoManager initApp(Application app) {
        this.app = app;
        return this;
    }

    public VideoManager setVideoExpireDays(int days) {
        this.videoExpireDays = days;
        return this;
    }

    public VideoManager enableDownloadEngine(boolean enable) {
        this.downloadEngine = enable;
        return this;
    }

    /** When on, a player asks before it plays over a connection that is not Wi-Fi. */
    public VideoManager enableWifiCheck(boolean enable) {
        this.wifiCheck = enable;
        return this;
    }

    public VideoManager setVideoSavedPath(String path) {
        this.videoSavedPath = path;
        return this;
    }

    /** Stops every request of the players that has not finished. */
    public void cancelAllDownloads() {
        client.dispatcher().cancelAll();
    }

    /** True when the Wi-Fi check is on and the connection in use is not Wi-Fi. */
    public boolean needsWifiConfirm() {
        if (!wifiCheck) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
