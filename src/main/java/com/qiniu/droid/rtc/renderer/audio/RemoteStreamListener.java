/*
 * Receives the audio output each time the route manager applies a route.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.model.QNAudioDevice;

public interface RemoteStreamListener {
    void onAudioRouteChanged(QNAudioDevice device);
}
