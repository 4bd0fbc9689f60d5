package com.qiniu.droid.rtc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

/**
 * Asks the system for screen capture and keeps the grant for the screen video track.
 */
public class QNScreenCaptureUtil {
    private static final int SCREEN_CAPTURE_REQUEST_CODE = 8000;

    private static MediaProjectionManager projectionManager;
    private static int grantResultCode;
    private static Intent grantData;

    public static boolean isScreenCaptureSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The answer comes to the activity's onActivityResult with request code 8000.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void requestScreenCapture(Activity activity) {
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST_CODE);
    }

    /**
     * Keeps the grant and returns true if this is the answer to requestScreenCapture and the user
     * allowed the capture.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SCREEN_CAPTURE_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return false;
        }
        grantResultCode = resultCode;
        grantData = data;
        return true;
    }

    /**
     * The projection of the kept grant, or null if none was granted.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static MediaProjection getMediaProjection() {
        if (projectionManager == null || grantData == null) {
            return null;
        }
        return projectionManager.getMediaProjection(grantResultCode, grantData);
    }
}
