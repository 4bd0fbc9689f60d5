// Stand-in for the UVC camera library (not served): only the preview-frame listener its callers implement.
package com.serenegiant.usb.common;

public abstract class AbstractUVCCameraHandler {

    public interface OnPreViewResultListener {
        /** One preview frame in NV21. */
        void onPreviewResult(byte[] nv21Yuv);
    }
}
