package com.qiniu.droid.rtc.capture.camera;

/**
 * Events of the local capture that RTCPeerCore runs.
 */
public interface PeerListener {
    /**
     * Local frames can be rendered; capture may start.
     */
    void onLocalRenderReady();

    void onCameraCaptureReady();

    void onCameraCaptureStopped();

    void onError(int errorCode, String errorMsg);
}
