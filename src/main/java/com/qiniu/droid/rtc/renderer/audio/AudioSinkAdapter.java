package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNRemoteAudioCallback;

/**
 * The audio sink of a remote user's audio track, bound to the app's callback for that user.
 */
public class AudioSinkAdapter {
    private final String userId;
    private final QNRemoteAudioCallback callback;

    public AudioSinkAdapter(String userId, QNRemoteAudioCallback callback) {
        this.userId = userId;
        this.callback = callback;
    }
}
