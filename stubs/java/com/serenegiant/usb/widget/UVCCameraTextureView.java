// Stand-in for the UVC camera library (not served): the preview view, a TextureView that reports its
// surface to the CameraViewInterface.Callback.
package com.serenegiant.usb.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Unlike the library's view, which sizes itself to a set aspect ratio and draws the camera through
 * its own render thread, this stub is a plain TextureView that only passes its surface events to
 * the callback and makes its own texture where the window gives none.
 */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface, TextureView.SurfaceTextureListener {
    private Callback callback;
    private Surface surface;
    // Made here when the first frame brought no SurfaceTexture, i.e. the window gives TextureView
    // no texture layer (a Robolectric host).
    private SurfaceTexture ownTexture;

    public UVCCameraTextureView(Context context) {
        this(context, null);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        SurfaceTexture texture = super.getSurfaceTexture();
        return texture != null ? texture : ownTexture;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                if (isAttachedToWindow() && UVCCameraTextureView.super.getSurfaceTexture() == null && ownTexture == null) {
                    ownTexture = new SurfaceTexture(0);
                    onSurfaceTextureAvailable(ownTexture, getWidth(), getHeight());
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        if (ownTexture != null) {
            SurfaceTexture texture = ownTexture;
            onSurfaceTextureDestroyed(texture);
            ownTexture = null;
            texture.release();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (callback != null) {
            callback.onSurfaceCreated(this, surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (callback != null) {
            callback.onSurfaceChanged(this, surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (callback != null) {
            callback.onSurfaceDestroy(this, surface);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
