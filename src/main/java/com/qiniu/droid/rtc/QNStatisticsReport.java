package com.qiniu.droid.rtc;

/**
 * Statistics of one track of a peer connection. Bitrates are in bits per second and loss rates
 * in percent.
 */
public class QNStatisticsReport {
    public String userId;
    public QNTrackKind trackKind;
    public int audioBitrate;
    public int audioPacketLostRate;
    public int videoBitrate;
    public int videoPacketLostRate;
    public int width;
    public int height;
    public int frameRate;
}
