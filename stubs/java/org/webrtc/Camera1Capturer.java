// Stand-in for the WebRTC library and the phone camera: while started, a thread makes NV21 frames of
// the requested size at the requested rate (a left-to-right luma ramp, right-to-left when mirrored)
// and hands them to the capture listener, or to the observer given to initialize if none is set.
// The front camera has no flash and one lens, so switching and the light fail.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

class Camera1Capturer implements CameraVideoCapturer {
    private static final String TAG = "Camera1Capturer";
    private static final List<Integer> ZOOM_RATIOS = Arrays.asList(100, 150, 200, 300);
    private static final int EXPOSURE_RANGE = 12;

    private final String deviceName;
    private final CameraEventsHandler events;
    private volatile CapturerObserver observer;
    private volatile CapturerObserver listener;
    private volatile int width;
    private volatile int height;
    private volatile int framerate;
    private volatile boolean mirror;
    private int exposure;
    private int zoomIndex;
    private Thread captureThread;

    Camera1Capturer(String deviceName, CameraEventsHandler events) {
        this.deviceName = deviceName;
        this.events = events;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        // The helper and context are ignored here and frames come from a thread of this class,
        // unlike WebRTC, whose camera capturer keeps both for the camera session it opens.
        observer = capturerObserver;
    }

    @Override
    public void setCaptureListener(CapturerObserver listener) {
        this.listener = listener;
    }

    private CapturerObserver target() {
        return listener != null ? listener : observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (captureThread != null) {
            return;
        }
        changeCaptureFormat(width, height, framerate);
        if (events != null) {
            events.onCameraOpening(deviceName);
        }
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, TAG);
        captureThread.setDaemon(true);
        captureThread.start();
    }

    private void capture() {
        CapturerObserver target = target();
        if (target != null) {
            target.onCapturerStarted(true);
        }
        boolean first = true;
        while (!Thread.currentThread().isInterrupted()) {
            int w = width;
            int h = height;
            VideoFrame frame = new VideoFrame(new NV21Buffer(makeFrame(w, h), w, h, null), 0, System.nanoTime());
            if (first && events != null) {
                events.onFirstFrameAvailable();
            }
            first = false;
            target = target();
            if (target != null) {
                target.onFrameCaptured(frame);
            }
            frame.release();
            try {
                Thread.sleep(1000 / Math.max(1, framerate));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private byte[] makeFrame(int w, int h) {
        byte[] data = new byte[w * h * 3 / 2];
        for (int x = 0; x < w; x++) {
            byte luma = (byte) (16 + (mirror ? w - 1 - x : x) * 219 / w);
            for (int y = 0; y < h; y++) {
                data[y * w + x] = luma;
            }
        }
        Arrays.fill(data, w * h, data.length, (byte) 128);
        return data;
    }

    @Override
    public void stopCapture() {
        Thread thread;
        synchronized (this) {
            thread = captureThread;
            captureThread = null;
        }
        if (thread == null) {
            return;
        }
        thread.interrupt();
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        CapturerObserver target = target();
        if (target != null) {
            target.onCapturerStopped();
        }
        if (events != null) {
            events.onCameraClosed();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        // Only stores the format, which the capture thread reads for each new frame, with no stop
        // or restart events; WebRTC's camera capturer instead stops capture and starts it again
        // with the new format.
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        if (handler != null) {
            handler.onCameraSwitchError("No camera to switch to.");
        }
    }

    @Override
    public void manualFocus(float x, float y, int frameWidth, int frameHeight) {
        Logging.d(TAG, "focus at " + x + "," + y + " of " + frameWidth + "x" + frameHeight);
    }

    @Override
    public synchronized void setExposureCompensation(int compensation) {
        exposure = Math.max(-EXPOSURE_RANGE, Math.min(EXPOSURE_RANGE, compensation));
        Logging.d(TAG, "exposure compensation " + exposure);
    }

    @Override
    public int getMaxExposureCompensation() {
        return EXPOSURE_RANGE;
    }

    @Override
    public int getMinExposureCompensation() {
        return -EXPOSURE_RANGE;
    }

    @Override
    public boolean turnLight(boolean on) {
        return false;
    }

    @Override
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public synchronized void setZoom(int zoomIndex) {
        if (zoomIndex >= 0 && zoomIndex < ZOOM_RATIOS.size()) {
            this.zoomIndex = zoomIndex;
            Logging.d(TAG, "zoom " + ZOOM_RATIOS.get(zoomIndex));
        }
    }

    @Override
    public List<Integer> getZoomRatios() {
        return ZOOM_RATIOS;
    }
}
