// Stand-in for the WebRTC library and the phone camera: one front camera named "0".
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    private static final String FRONT_CAMERA = "0";
    private final boolean captureToTexture;
    private boolean needPreviewCallback;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    public void setNeedPreviewCallback(boolean need) {
        needPreviewCallback = need;
    }

    @Override
    public String[] getDeviceNames() {
        // Always the one name "0"; the library lists every camera that the device's camera API
        // reports.
        return new String[]{FRONT_CAMERA};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT_CAMERA.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!FRONT_CAMERA.equals(deviceName)) {
            return null;
        }
        Logging.d("Camera1Enumerator", "capturer for camera " + deviceName + ", texture: "
                + captureToTexture + ", preview callback: " + needPreviewCallback);
        return new Camera1Capturer(deviceName, eventsHandler);
    }
}
