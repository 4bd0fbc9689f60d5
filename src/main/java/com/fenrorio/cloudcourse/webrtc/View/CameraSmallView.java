/*
 * Layout that inflates view_camera_small, holding a USB camera texture view and an RTC surface
 * view, and shows exactly one of them at a time. The XML constructor applies the field's default
 * of true, so the local view shows unless the boolean constructor asks otherwise.
 */
package com.fenrorio.cloudcourse.webrtc.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.fenrorio.cloudcourse.R;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.serenegiant.usb.widget.UVCCameraTextureView;

public class CameraSmallView extends RelativeLayout {
    UVCCameraTextureView localView;
    QNSurfaceView remoteView;
    boolean localSurfaceEnabled = true;

    /**
     * Chains to the two-argument constructor, which first shows the local view, then switches to
     * the requested mode.
     */
    public CameraSmallView(Context context, boolean localSurfaceEnabled) {
        this(context, null);
        setNeedLocalSurfaceView(localSurfaceEnabled);
    }

    public CameraSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_camera_small, this, true);
        localView = findViewById(R.id.local_view);
        remoteView = findViewById(R.id.remote_view);
        setNeedLocalSurfaceView(localSurfaceEnabled);
    }

    public QNSurfaceView getRemoteQNSurfaceView(){
        return remoteView;
    }

    public UVCCameraTextureView getUVCCameraTextureView(){ return localView;}

    // shows either the local camera view or the remote view
    public void setNeedLocalSurfaceView(boolean enabled) {
        localSurfaceEnabled = enabled;
        // Guards calls made before both children are found; the flag is still stored, so the
        // inflating constructor applies it afterwards.
        if (localView == null || remoteView == null){
            return;
        }
        // The hidden view is set to GONE rather than INVISIBLE, so it takes no layout space.
        if (enabled) {
            localView.setVisibility(VISIBLE);
            remoteView.setVisibility(GONE);
        } else {
            localView.setVisibility(GONE);
            remoteView.setVisibility(VISIBLE);
        }
    }
}
