/*
 * Camera-backed video track whose nested capturer enumerates Camera1 devices on each start, picks
 * one by facing and drives it, and routes every event and frame back through the track. The track
 * passes each frame to an optional observer. Frames not marked for callback also go to the preview
 * sink and to the observer that WebRTC gave the capturer at initialization, which feeds the video
 * source. Zoom, focus, exposure, torch and switch calls are forwarded to the live camera, and they
 * log or return defaults while no capturer exists. Camera errors go to the event callback, and
 * release acts only when the engine asks.
 */
package com.qiniu.droid.rtc.track;

import android.content.Context;

import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.core.CaptureObserver;
import com.qiniu.droid.rtc.core.EventCallback;
import com.qiniu.droid.rtc.core.RtcError;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * Acts both as the frame sink of its nested capturer and as the camera events handler, so the
 * capturer's callbacks land in the methods below.
 */
public class CameraVideoTrack extends BaseVideoTrack implements VideoCapturer.CapturerObserver, CameraVideoCapturer.CameraEventsHandler {
    private static final String TAG = "VideoTrackCamera";

    private CameraCapturer capturer;
    /**
     * Zoom ratios as floats, filled by getZooms. setZoom maps a value back to its position in this
     * list, so getZooms must run first.
     */
    private List<Float> zoomValues;

    private EventCallback eventCallback;
    /**
     * Remembered so it can be re-applied in onCapturerStarted, because a camera opened later would
     * not otherwise get it.
     */
    private boolean mirror = false;

    private CaptureObserver frameObserver;
    /**
     * The observer the nested capturer received at initialize, cached from the first frame that
     * finds it non-null.
     */
    private VideoCapturer.CapturerObserver capturerObserver;
    private QNRTCSetting.CAMERA_FACING_ID facing;

    public CameraVideoTrack(Context appContext, PeerConnectionFactory factory, EventCallback eventCallback, EglBase.Context eglCtx,
                            QNRTCSetting.CAMERA_FACING_ID cameraFacing) {
        super(TAG, appContext, factory, eglCtx);
        this.eventCallback = eventCallback;
        this.facing = cameraFacing;
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_CAMERA;
    }

    @Override
    public void release(ReleaseSource from) {
        // Any other release source is ignored, leaving the camera and its source alive; only an
        // engine release tears them down.
        if (from != ReleaseSource.ENGINE) {
            Logging.d(TAG, "skip dispose from " + from.name());
            return;
        }
        super.release(from);
        // The base release has already called stopCapture, which also disposes the camera. The
        // capturer field is not cleared, so a later createCapturer returns this same wrapper.
        if (capturer != null) {
            capturer.dispose();
        }
    }

    /**
     * 设置摄像头伸缩
     *
     * @param zoom 需要设置的伸缩值，其值需要从 {@link #getZooms()} 返回值中获取
     */
    public void setZoom(float zoom) {
        if (capturer == null) {
            Logging.w(TAG, "setZoom error: video capture is null");
            return;
        }
        if (zoomValues != null) {
            // indexOf uses Float equality, so the value must match an entry exactly, such as 1.5f
            // from a ratio of 150. The camera is given the list index, not the ratio.
            int index = zoomValues.indexOf(zoom);
            if (index >= 0) {
                capturer.setZoom(index);
            } else {
                Logging.w(TAG, "setZoom failed, invalid value.");
            }
        } else {
            Logging.w(TAG, "setZoom failed, must call getZooms first.");
        }
    }

    @Override
    VideoCapturer createCapturer() {
        // The wrapper is made once and reused; the camera device itself is looked up only in the
        // wrapper's startCapture.
        if (capturer != null) {
            return capturer;
        }
        capturer = new CameraCapturer(context, facing, this);
        // Making this track the sink sends every start, stop and frame callback to the methods
        // below.
        capturer.setFrameSink(this);
        return capturer;
    }

    /**
     * 手动对焦
     *
     * @param x             对焦点 x 轴
     * @param y             对焦点 y 轴
     */
    public void manualFocus(float x, float y, int frameWidth, int frameHeight) {
        if (capturer == null) {
            Logging.e(TAG, "manualFocus Error: video capture is null");
            return;
        }
        capturer.manualFocus(x, y, frameWidth, frameHeight);
    }

    public void setCaptureMirror(boolean mirror) {
        // Stored even when there is no capturer, so onCapturerStarted can apply it once a camera
        // opens.
        this.mirror = mirror;
        if (capturer != null) {
            capturer.setMirror(mirror);
        }
    }

    /**
     * Returns false both when there is no capturer and when the wrapper has no open camera.
     */
    public boolean turnLightOn() {
        if (capturer == null) {
            Logging.e(TAG, "turnLightOn Error: video capture is null");
            return false;
        }
        return capturer.turnLight(true);
    }

    public boolean turnLightOff() {
        if (capturer == null) {
            Logging.e(TAG, "turnLightOff Error: video capture is null");
            return false;
        }
        return capturer.turnLight(false);
    }

    /**
     * 获取摄像头最大曝光值
     *
     * @return 最大曝光值
     */
    public int getMaxExposureCompensation() {
        // 0 here means no capturer exists, not a real limit; the wrapper also returns 0 while no
        // camera is open.
        if (capturer == null) {
            Logging.w(TAG, "getMaxExposureCompensation error: video capture is null");
            return 0;
        }
        return capturer.getMaxExposureCompensation();
    }

    /**
     * 获取摄像头最小曝光值
     *
     * @return 最小曝光值
     */
    public int getMinExposureCompensation() {
        if (capturer == null) {
            Logging.w(TAG, "getMinExposureCompensation error: video capture is null");
            return 0;
        }
        return capturer.getMinExposureCompensation();
    }

    /**
     * 设置摄像头曝光补偿
     *
     * @param exposure 需要补偿的曝光值
     */
    public void setExposureCompensation(int exposure) {
        if (capturer == null) {
            Logging.w(TAG, "setExposureCompensation error: video capture is null");
            return;
        }
        capturer.setExposureCompensation(exposure);
    }

    /**
     * 获取摄像头支持的伸缩值
     *
     * @return 伸缩值，获取失败时返回 null
     */
    public List<Float> getZooms() {
        if (capturer == null) {
            Logging.w(TAG, "getZooms error: video capture is null");
            return null;
        }
        // Ratios arrive as integer percentages, so 100, 150 and 200 become 1.0, 1.5 and 2.0. Each
        // call rebuilds the list that setZoom checks against.
        List<Integer> values = capturer.getZoomRatios();
        if (values != null) {
            zoomValues = new ArrayList<>(values.size());
            for (Integer v : values) {
                zoomValues.add(v / 100f);
            }
        } else {
            // A null list makes later setZoom calls refuse with a log.
            zoomValues = null;
        }
        Logging.i(TAG, "get zoom values: " + zoomValues);
        return zoomValues;
    }

    public void switchCamera(QNCameraSwitchResultCallback callback) {
        if (capturer == null) {
            Logging.e(TAG, "Failed to switch camera. video capture is null");
            return;
        }
        Logging.i(TAG, "Switch camera");
        // The handler only forwards to the caller's callback, which may be null. With fewer than
        // two cameras the wrapper returns early and neither method is called.
        capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                if (callback != null) {
                    callback.onCameraSwitchDone(isFrontCamera);
                }
            }

            @Override
            public void onCameraSwitchError(String errorMessage) {
                if (callback != null) {
                    callback.onCameraSwitchError(errorMessage);
                }
            }
        });
    }

    public void setFrameObserver(CaptureObserver observer) {
        frameObserver = observer;
    }

    @Override
    public void onCameraError(String errDesc) {
        if (eventCallback != null) {
            // Every camera error is reported with the same fixed code and the camera's own
            // description; the other camera events below do nothing.
            eventCallback.onError(new RtcError(20503, errDesc));
        }
    }

    @Override
    public void onCameraDisconnected() {

    }

    @Override
    public void onCameraFreezed(String errDesc) {

    }

    @Override
    public void onCameraOpening(String deviceName) {

    }

    @Override
    public void onFirstFrameAvailable() {
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onCapturerStarted(boolean success) {
        Logging.d(TAG, "onCapturerStarted()");
        // The observer hears about a start only on success, but the mirror flag is applied either
        // way, which sets it on the camera that was just opened.
        if (success && frameObserver != null) {
            frameObserver.onCaptureStarted();
        }
        setCaptureMirror(mirror);
    }

    @Override
    public void onCapturerStopped() {
        Logging.d(TAG, "onCapturerStopped()");
        if (frameObserver != null) {
            frameObserver.onCaptureStopped();
        }
    }

    /**
     * The byte buffer and texture callbacks are ignored; frames are handled only in
     * onFrameCaptured.
     */
    @Override
    public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timestamp) {
    }

    @Override
    public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp) {
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // The observer sees every frame, including frames marked for callback.
        if (frameObserver != null) {
            frameObserver.onFrame(videoFrame);
        }
        // Frames marked for callback stop here. Other frames go to the preview and then on to
        // WebRTC.
        if (!videoFrame.isForCallback()) {
            super.deliverFrame(videoFrame);
            if (capturerObserver == null) {
                // Stays null, and the frame is not forwarded, until the wrapper has been
                // initialized with an observer.
                capturerObserver = capturer.getCapturerObserver();
            }
            if (capturerObserver != null) {
                capturerObserver.onFrameCaptured(videoFrame);
            }
        }
    }

    /**
     * Wraps the chosen CameraVideoCapturer. It stores what initialize provides, opens a camera
     * only when capture starts, relays camera callbacks to the frame sink, and forwards camera
     * controls, each of which does nothing or returns a default while no camera is open.
     */
    private static class CameraCapturer implements VideoCapturer,
            VideoCapturer.CapturerObserver {
        private Context appContext;
        private QNRTCSetting.CAMERA_FACING_ID facing;

        /**
         * Device count from the last enumeration, which decides matching and whether switching is
         * allowed; it is 0 before any start.
         */
        private int deviceCount;

        private CameraVideoCapturer cameraCapturer;
        private CameraVideoCapturer.CameraEventsHandler eventsHandler;

        private SurfaceTextureHelper surfaceHelper;
        private CapturerObserver frameSink;
        private CapturerObserver capturerObserver;

        public CameraCapturer(Context appContext, QNRTCSetting.CAMERA_FACING_ID facing,
                              CameraVideoCapturer.CameraEventsHandler handler) {
            this.appContext = appContext;
            this.facing = facing;
            this.eventsHandler = handler;
        }

        @Override
        public void initialize(final SurfaceTextureHelper surfaceTextureHelper,
                               Context applicationContext,
                               final CapturerObserver capturerObserver) {
            this.surfaceHelper = surfaceTextureHelper;
            // No camera is opened here; the helper and observer are kept until startCapture passes
            // them to the real camera.
            this.capturerObserver = capturerObserver;
        }

        private CameraVideoCapturer findCamera(
                CameraEnumerator enumerator) {
            final String[] deviceNames = enumerator.getDeviceNames();
            // Recorded before the empty check, so a device with no cameras leaves the count at 0.
            deviceCount = deviceNames.length;

            if (deviceNames.length == 0) {
                Logging.e(TAG, "Error: no camera!");
                return null;
            }
            Logging.d(TAG, "Looking for cameras.");
            // Returns the first matching device whose capturer could be created. If none works it
            // returns null, and startCapture then does nothing.
            for (String deviceName : deviceNames) {
                if (isCameraMatch(enumerator, deviceName)) {
                    Logging.i(TAG, "Creating camera capturer.");
                    final CameraVideoCapturer cameraVideoCapturer =
                            enumerator.createCapturer(deviceName, eventsHandler);
                    if (cameraVideoCapturer != null) {
                        return cameraVideoCapturer;
                    }
                }
            }
            return null;
        }

        private boolean isCameraMatch(CameraEnumerator enumerator, String deviceName) {
            // 只有一个摄像头时直接使用
            if (deviceCount == 1) {
                return true;
            }

            if (facing == QNRTCSetting.CAMERA_FACING_ID.FRONT) {
                return enumerator.isFrontFacing(deviceName);
            } else {
                // Any facing other than FRONT selects a camera that is not front facing.
                return !enumerator.isFrontFacing(deviceName);
            }
        }

        void setFrameSink(CapturerObserver frameSink) {
            this.frameSink = frameSink;
        }

        @Override
        public void onCapturerStarted(boolean success) {
            if (frameSink != null) {
                frameSink.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            if (frameSink != null) {
                frameSink.onCapturerStopped();
            }
        }

        @Override
        public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation,
                                              long timestamp) {
            if (frameSink != null) {
                frameSink.onByteBufferFrameCaptured(data, width, height, rotation, timestamp);
            }
        }

        @Override
        public void onTextureFrameCaptured(int width, int height, int oesTextureId,
                                           float[] transformMatrix, int rotation, long timestamp) {
            if (frameSink != null) {
                frameSink.onTextureFrameCaptured(width, height, oesTextureId, transformMatrix,
                        rotation, timestamp);
            }
        }

        @Override
        public boolean isScreencast() {
            return cameraCapturer != null && cameraCapturer.isScreencast();
        }

        @Override
        public void onFrameCaptured(VideoFrame videoFrame) {
            if (frameSink != null) {
                frameSink.onFrameCaptured(videoFrame);
            }
        }

        @Override
        public void changeCaptureFormat(int width, int height, int frameRate) {
            if (cameraCapturer != null) {
                cameraCapturer.changeCaptureFormat(width, height, frameRate);
            }
        }

        @Override
        public void startCapture(int width, int height, int frameRate) {
            // A camera is looked up and created on every start. If none is found the start is
            // skipped, and no started callback follows.
            initCamera();
            if (cameraCapturer != null) {
                // The listener is set first so camera events reach this wrapper. The camera is
                // then initialized with the stored helper and observer before it starts.
                cameraCapturer.setCaptureListener(this);
                cameraCapturer.initialize(surfaceHelper, appContext.getApplicationContext(),
                        capturerObserver);
                cameraCapturer.startCapture(width, height, frameRate);
            }
        }

        void manualFocus(float x, float y, int frameWidth, int frameHeight) {
            if (cameraCapturer != null) {
                cameraCapturer.manualFocus(x, y, frameWidth, frameHeight);
            }
        }

        void setExposureCompensation(int compensation) {
            if (cameraCapturer != null) {
                cameraCapturer.setExposureCompensation(compensation);
            }
        }

        boolean turnLight(boolean turnOn) {
            return cameraCapturer != null && cameraCapturer.turnLight(turnOn);
        }

        public void setMirror(boolean mirror) {
            if (cameraCapturer != null) {
                cameraCapturer.setMirror(mirror);
            }
        }

        @Override
        public void stopCapture() {
            if (cameraCapturer != null) {
                cameraCapturer.stopCapture();
            }
            // Stopping also disposes the camera, and the next start creates a fresh one.
            dispose();
        }

        public void setZoom(int zoom) {
            if (cameraCapturer != null) {
                cameraCapturer.setZoom(zoom);
            }
        }

        @Override
        public void dispose() {
            if (cameraCapturer != null) {
                cameraCapturer.dispose();
            }
        }

        public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
            // Switching needs at least two devices from the last enumeration; with fewer, the
            // handler is never called.
            if (deviceCount < 2) {
                Logging.e(TAG, "Failed to switch camera. The number of camera is less than 2");
                return;
            }
            if (cameraCapturer != null) {
                cameraCapturer.switchCamera(handler);
            }
        }

        public int getMaxExposureCompensation() {
            if (cameraCapturer != null) {
                return cameraCapturer.getMaxExposureCompensation();
            }
            return 0;
        }

        public int getMinExposureCompensation() {
            if (cameraCapturer != null) {
                return cameraCapturer.getMinExposureCompensation();
            }
            return 0;
        }

        public List<Integer> getZoomRatios() {
            // Null when no camera is open and also when the camera itself returns null, and
            // getZooms then clears its list.
            return cameraCapturer != null ? cameraCapturer.getZoomRatios() : null;
        }

        CapturerObserver getCapturerObserver() {
            return capturerObserver;
        }

        private void initCamera() {
            Logging.i(TAG, "Creating capture using camera2: "
                    + isCamera2Supported());
            // The Camera1 enumerator is used regardless of the Camera2 check, whose result only
            // appears in the log above.
            Camera1Enumerator enumerator = new Camera1Enumerator(true);
            enumerator.setNeedPreviewCallback(true);
            cameraCapturer = findCamera(enumerator);
        }

        private boolean isCamera2Supported() {
            return Camera2Enumerator.isSupported(appContext);
        }
    }
}
