/*
 * Start, stop and frame events of a local video capture source.
 */
package com.qiniu.droid.rtc.core;

import org.webrtc.VideoFrame;

public interface CaptureObserver {
    void onCaptureStarted();

    void onCaptureStopped();

    void onFrame(VideoFrame frame);
}
