// Stand-in for the USB camera helper library (not served): one USB camera that is always attached. It
// reports the attach on registerUSB, asks the user for access to it, opens it, offers 320x240, 640x480
// and 1280x720, and while previewing sends NV21 frames of the default preview size (a plain grey
// picture) to the preview listener from a background thread at about 20 frames a second.
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UVCCameraHelper {
    private static final String TAG = "UVCCameraHelper";
    private static final int FRAME_INTERVAL_MS = 50;
    private static UVCCameraHelper instance;

    // android.hardware.usb.UsbDevice has no public constructor, so the device is reported as
    // null; the callers only log it.
    private final UsbDevice device = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Activity activity;
    private CameraViewInterface cameraView;
    private OnMyDevConnectListener listener;
    private AbstractUVCCameraHandler.OnPreViewResultListener previewListener;
    private USBMonitor usbMonitor;
    private int previewWidth = 640;
    private int previewHeight = 480;
    // The user's answer is kept for the process, as the system keeps a USB permission.
    private boolean permitted;
    private volatile boolean opened;
    private Thread previewThread;

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);
    }

    public static synchronized UVCCameraHelper getInstance() {
        if (instance == null) {
            instance = new UVCCameraHelper();
        }
        return instance;
    }

    /** Frames are always delivered as NV21, whatever the camera's own format. */
    public void setDefaultFrameFormat(int format) {
    }

    public void setDefaultPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void initUSBMonitor(Activity activity, CameraViewInterface cameraView, OnMyDevConnectListener listener) {
        this.activity = activity;
        this.cameraView = cameraView;
        this.listener = listener;
        usbMonitor = new USBMonitor();
    }

    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        previewListener = listener;
    }

    public USBMonitor getUSBMonitor() {
        return usbMonitor;
    }

    /** Reports the attached camera to the listener (on the main thread). */
    public void registerUSB() {
        if (usbMonitor == null) {
            return;
        }
        final OnMyDevConnectListener l = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null && l == listener) {
                    l.onAttachDev(device);
                }
            }
        });
    }

    public void unregisterUSB() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public int getUsbDeviceCount() {
        return usbMonitor == null ? 0 : 1;
    }

    /**
     * Asks the user for access to camera index (0, the only one) unless it was granted before; on
     * access the camera opens, the listener gets onConnectDev(device, true) and the preview starts
     * once the view has its surface.
     */
    public void requestPermission(int index) {
        if (usbMonitor == null || index != 0 || opened) {
            return;
        }
        if (permitted) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCamera();
                }
            });
            return;
        }
        final Activity a = activity;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (a != activity || a.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(a)
                        .setMessage("允许应用访问 USB 摄像头吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                permitted = true;
                                openCamera();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    private void openCamera() {
        if (usbMonitor == null || opened) {
            return;
        }
        opened = true;
        Log.i(TAG, "camera opened");
        if (listener != null) {
            listener.onConnectDev(device, true);
        }
        startPreviewWhenSurfaceReady();
    }

    private void startPreviewWhenSurfaceReady() {
        if (!opened || previewThread != null || cameraView == null) {
            return;
        }
        if (cameraView.getSurfaceTexture() != null) {
            startPreview(cameraView);
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPreviewWhenSurfaceReady();
                }
            }, 100);
        }
    }

    public boolean isCameraOpened() {
        return opened;
    }

    /** The sizes the camera offers; null while it is closed. */
    public List<Size> getSupportedPreviewSizes() {
        if (!opened) {
            return null;
        }
        return new ArrayList<Size>(Arrays.asList(new Size(320, 240), new Size(640, 480), new Size(1280, 720)));
    }

    /** Starts sending frames; needs the open camera and the view's surface. */
    public synchronized void startPreview(CameraViewInterface view) {
        if (!opened || previewThread != null || view == null || view.getSurfaceTexture() == null) {
            return;
        }
        final int width = previewWidth;
        final int height = previewHeight;
        final AbstractUVCCameraHandler.OnPreViewResultListener frameListener = previewListener;
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] picture = new byte[width * height * 3 / 2];
                // Mid grey: luma 128, neutral chroma 128.
                Arrays.fill(picture, (byte) 128);
                while (!Thread.currentThread().isInterrupted()) {
                    if (frameListener != null) {
                        frameListener.onPreviewResult(picture.clone());
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "uvc-preview");
        previewThread.start();
        Log.i(TAG, "preview " + width + "x" + height);
    }

    public synchronized void stopPreview() {
        if (previewThread != null) {
            previewThread.interrupt();
            previewThread = null;
        }
    }

    public void closeCamera() {
        stopPreview();
        opened = false;
    }

    public void release() {
        closeCamera();
        mainHandler.removeCallbacksAndMessages(null);
        activity = null;
        cameraView = null;
        listener = null;
        previewListener = null;
        usbMonitor = null;
    }
}
