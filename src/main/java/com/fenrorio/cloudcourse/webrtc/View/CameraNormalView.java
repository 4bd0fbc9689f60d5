/*
 * Wrapper layout that inflates view_camera_normal into itself and exposes the QNSurfaceView found
 * as remote_view to callers.
 */
package com.fenrorio.cloudcourse.webrtc.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.fenrorio.cloudcourse.R;
import com.qiniu.droid.rtc.QNSurfaceView;

public class CameraNormalView extends RelativeLayout {

    QNSurfaceView remoteView;
    public CameraNormalView(Context context) {
        this(context, null);
    }

    public CameraNormalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true attaches the inflated views as children of this layout, which lets
        // findViewById on the next line find remote_view.
        LayoutInflater.from(getContext()).inflate(R.layout.view_camera_normal, this, true);
        remoteView = findViewById(R.id.remote_view);
    }

    public QNSurfaceView getQNSurfaceView(){
        return remoteView;
    }
}
