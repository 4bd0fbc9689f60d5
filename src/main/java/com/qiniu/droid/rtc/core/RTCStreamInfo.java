package com.qiniu.droid.rtc.core;

/**
 * One stream published in the room, as the signaling knows it.
 */
public class RTCStreamInfo {
    public String streamId;
    public String userId;
    public String connId;
    public boolean enableAudio;
    public boolean enableVideo;
    public boolean muteAudio;
    public boolean muteVideo;
    public boolean subscribed;
}
