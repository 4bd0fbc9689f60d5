/*
 * Holds mutable engine settings whose setters return this for chaining. The package-private
 * setters for audio, video, bitrate and source type are driven by QNRTCEngine: createEngine turns
 * both streams off, and publishTracks sets them from the published tracks.
 */
package com.qiniu.droid.rtc;

/**
 * Settings of an engine: camera, video formats and what the local stream carries.
 */
public class QNRTCSetting {
    public enum CAMERA_FACING_ID {
        ANY, FRONT
    }

    /**
     * Front camera unless changed.
     */
    private CAMERA_FACING_ID cameraID = CAMERA_FACING_ID.FRONT;
    private boolean hwCodecEnabled = true;
    private boolean maintainResolution;
    /**
     * The encode and preview formats start out equal; publishTracks overwrites each one only when
     * a video track supplies a non-null format.
     */
    private QNVideoFormat videoEncodeFormat = new QNVideoFormat(640, 480, 20);
    private QNVideoFormat videoPreviewFormat = new QNVideoFormat(640, 480, 20);
    /**
     * Kept unless a published video track has a bitrate above zero.
     */
    private int videoBitrate = 600000;
    /**
     * These defaults are overridden to false by QNRTCEngine.createEngine before the core reads
     * them.
     */
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    private QNSourceType videoSourceType = QNSourceType.VIDEO_CAMERA;

    public QNRTCSetting setCameraID(CAMERA_FACING_ID cameraID) {
        this.cameraID = cameraID;
        return this;
    }

    public CAMERA_FACING_ID getCameraID() {
        return cameraID;
    }

    public QNRTCSetting setHWCodecEnabled(boolean enabled) {
        this.hwCodecEnabled = enabled;
        return this;
    }

    public QNRTCSetting setMaintainResolution(boolean maintainResolution) {
        this.maintainResolution = maintainResolution;
        return this;
    }

    public QNRTCSetting setVideoEncodeFormat(QNVideoFormat format) {
        this.videoEncodeFormat = format;
        return this;
    }

    public QNVideoFormat getVideoEncodeFormat() {
        return videoEncodeFormat;
    }

    public QNRTCSetting setVideoPreviewFormat(QNVideoFormat format) {
        this.videoPreviewFormat = format;
        return this;
    }

    public QNVideoFormat getVideoPreviewFormat() {
        return videoPreviewFormat;
    }

    QNRTCSetting setVideoBitrate(int bitrate) {
        this.videoBitrate = bitrate;
        return this;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    /**
     * Fixed value with no setter, so audio always defaults to the speakerphone.
     */
    public boolean isDefaultAudioRouteToSpeakerphone() {
        return true;
    }

    /**
     * Fixed value with no setter, so external audio input is always off.
     */
    public boolean isExternalAudioInputEnabled() {
        return false;
    }

    QNRTCSetting setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
        return this;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    QNRTCSetting setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
        return this;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Written by publishTracks from the last video track in the list.
     */
    QNRTCSetting setVideoSourceType(QNSourceType sourceType) {
        this.videoSourceType = sourceType;
        return this;
    }

    /**
     * Which source the local video comes from: VIDEO_CAMERA, VIDEO_SCREEN or VIDEO_EXTERNAL.
     */
    public QNSourceType getVideoSourceType() {
        return videoSourceType;
    }
}
