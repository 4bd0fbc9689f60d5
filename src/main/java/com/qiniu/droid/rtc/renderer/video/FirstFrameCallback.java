/*
 * Called once, when a surface view receives its first frame.
 */
package com.qiniu.droid.rtc.renderer.video;

public interface FirstFrameCallback {
    void onFirstFrame();
}
