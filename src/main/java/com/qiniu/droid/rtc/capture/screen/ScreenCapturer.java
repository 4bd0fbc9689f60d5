/*
 * Turns a granted media projection into WebRTC video frames. startCapture takes the projection
 * from QNScreenCaptureUtil, starts a handler thread and points a mirroring virtual display at an
 * RGBA ImageReader surface. Each image the reader produces is converted in software to NV21 on
 * that thread and passed to the observer. stopCapture tears the chain down and clears the
 * projection, which also marks capture as stopped. Start and stop are synchronized so they can't
 * interleave.
 */
package com.qiniu.droid.rtc.capture.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNScreenCaptureUtil;

import java.nio.ByteBuffer;

import org.webrtc.Logging;
import org.webrtc.NV21Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * Captures the screen through the media projection granted to QNScreenCaptureUtil: a virtual
 * display draws into an image reader, and each image goes to the video source as an NV21 frame.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapturer implements VideoCapturer, ImageReader.OnImageAvailableListener {
    private static final String TAG = "ScreenCapturer";

    private CapturerObserver observer;
    private MediaProjection projection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private HandlerThread thread;

    public static ScreenCapturer create() {
        return new ScreenCapturer();
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int frameRate) {
        // Without a grant the start fails: the observer is told false and nothing else is created,
        // so a later stop returns early.
        projection = QNScreenCaptureUtil.getMediaProjection();
        if (projection == null) {
            Logging.e(TAG, "no screen capture granted");
            observer.onCapturerStarted(false);
            return;
        }
        thread = new HandlerThread(TAG);
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // RGBA at the requested size, with at most two images held at once; acquireLatestImage
        // below skips older ones when conversion falls behind.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, handler);
        // Uses the device's screen density and mirrors the screen into the reader's surface;
        // display callbacks share the capture thread's handler.
        virtualDisplay = projection.createVirtualDisplay(TAG, width, height,
                Resources.getSystem().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
        observer.onCapturerStarted(true);
    }

    @Override
    public synchronized void stopCapture() {
        // A null projection means capture never started or has already stopped, so extra stop or
        // dispose calls do nothing.
        if (projection == null) {
            return;
        }
        // The display is released first so nothing more is drawn into the reader being closed;
        // then the projection stops, and the thread quits after its queued messages finish.
        virtualDisplay.release();
        imageReader.close();
        projection.stop();
        thread.quitSafely();
        projection = null;
        observer.onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int frameRate) {
        // Nothing is resized in place: the whole chain is rebuilt at the new size, fetching the
        // projection again from QNScreenCaptureUtil.
        stopCapture();
        startCapture(width, height, frameRate);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Runs on the capture thread; null when no new image is ready.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        // RGBA has a single plane; strides are passed because rows can be padded beyond width
        // times pixel stride.
        byte[] nv21 = rgbaToNv21(plane.getBuffer(), plane.getPixelStride(), plane.getRowStride(), width, height);
        long timestampNs = image.getTimestamp();
        // The pixels are already copied into the NV21 array, so the image goes back to the reader
        // before the frame is delivered.
        image.close();
        // Rotation 0 and the image's own timestamp in nanoseconds; the buffer has no release
        // callback because it wraps a plain array.
        observer.onFrameCaptured(new VideoFrame(new NV21Buffer(nv21, width, height, null), 0, timestampNs));
    }

    private static byte[] rgbaToNv21(ByteBuffer rgba, int pixelStride, int rowStride, int width, int height) {
        // A full-size Y plane plus one two-byte chroma pair per 2x2 block, with odd sizes rounded
        // up. For example, 640x480 gives 307200 + 2*320*240 = 460800 bytes.
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int uvIndex = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The R, G and B bytes are read at this offset; the fourth byte, alpha, is
                // skipped.
                int offset = y * rowStride + x * pixelStride;
                int r = rgba.get(offset) & 0xff;
                int g = rgba.get(offset + 1) & 0xff;
                int b = rgba.get(offset + 2) & 0xff;
                // Integer weights scaled by 256: adding 128 rounds, the shift by 8 scales back,
                // and then the offset is added.
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes only from the top-left pixel of each 2x2 block and is written as
                // interleaved pairs after the Y plane, in the order NV21 lays them out.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    nv21[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
