/*
 * Kind of a track, audio or video, derived from its source type.
 */
package com.qiniu.droid.rtc;

public enum QNTrackKind {
    AUDIO, VIDEO
}
