/*
 * Keeps the wanted speakerphone setting and pushes it to AudioManager only while started. Calling
 * setSpeakerphoneOn before start just records the choice, and start applies it. Bypass blocks both
 * applying the route and reporting it, and clearing the bypass applies nothing until the next
 * start or speaker change.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.content.Context;
import android.media.AudioManager;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Routes the call audio to the speakerphone or the earpiece and reports each route it sets.
 * While bypassed, the route is left as it is.
 */
public class AudioRouteManager {
    private final AudioManager audioManager;
    private RemoteStreamListener listener;
    private boolean speakerphoneOn;
    private boolean routeBypass;
    private boolean started;

    private AudioRouteManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioRouteManager create(Context context) {
        return new AudioRouteManager(context);
    }

    public void setListener(RemoteStreamListener listener) {
        this.listener = listener;
    }

    public void setSpeakerphoneOn(boolean on) {
        speakerphoneOn = on;
        if (started) {
            applyRoute();
        }
    }

    public void setRouteBypass(boolean bypass) {
        routeBypass = bypass;
    }

    public void start() {
        started = true;
        applyRoute();
    }

    public void stop() {
        // Stopping leaves the current route as it is; it only keeps later speaker changes from
        // being applied.
        started = false;
    }

    private void applyRoute() {
        if (routeBypass) {
            return;
        }
        audioManager.setSpeakerphoneOn(speakerphoneOn);
        // The listener is optional; without one the route still changes.
        if (listener != null) {
            listener.onAudioRouteChanged(speakerphoneOn ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE);
        }
    }
}
