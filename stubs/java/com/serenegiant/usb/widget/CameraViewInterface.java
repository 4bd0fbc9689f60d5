// Stand-in for the UVC camera library (not served): the camera preview view as its callers see it.
package com.serenegiant.usb.widget;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface CameraViewInterface {

    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    void setCallback(Callback callback);

    Surface getSurface();

    SurfaceTexture getSurfaceTexture();
}
