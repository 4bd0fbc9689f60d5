package com.qiniu.droid.rtc.track;

/**
 * Who asks a track to release its source.
 */
public enum ReleaseSource {
    ENGINE
}
