// Stand-in for the WebRTC library: a phone camera capturer with its camera controls.
package org.webrtc;

import java.util.List;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Receives the camera's callbacks and frames instead of the observer given to initialize. */
    void setCaptureListener(VideoCapturer.CapturerObserver listener);

    @Override
    void stopCapture();

    void switchCamera(CameraSwitchHandler handler);

    void manualFocus(float x, float y, int frameWidth, int frameHeight);

    void setExposureCompensation(int compensation);

    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    boolean turnLight(boolean on);

    void setMirror(boolean mirror);

    void setZoom(int zoomIndex);

    List<Integer> getZoomRatios();
}
