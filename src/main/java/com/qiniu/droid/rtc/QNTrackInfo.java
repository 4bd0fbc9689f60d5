/*
 * Describes one audio or video track by id, owner, kind and source, plus the encode format,
 * preview format and bitrate that apply when it is local. Local tracks come from Builder.create,
 * which assigns a freshly generated id and a null user id. The package-private constructor and
 * getters let the rest of this package build and read tracks. Only the muted flag can change after
 * creation; it is volatile so a value set on one thread is seen by readers on others.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.IdGenerator;

/**
 * One audio or video track: a local one made by the builder, or a remote user's one.
 */
public class QNTrackInfo {
    private final String trackId;
    private final String userId;
    private final QNTrackKind trackKind;
    private final QNSourceType sourceType;
    /**
     * Null unless set on the builder; read back only inside this package.
     */
    private QNVideoFormat videoEncodeFormat;
    private QNVideoFormat videoPreviewFormat;
    private int bitrate;
    private boolean master;
    private volatile boolean muted;

    QNTrackInfo(String trackId, String userId, QNTrackKind trackKind, QNSourceType sourceType) {
        this.trackId = trackId;
        this.userId = userId;
        this.trackKind = trackKind;
        this.sourceType = sourceType;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getUserId() {
        return userId;
    }

    public QNTrackKind getTrackKind() {
        return trackKind;
    }

    QNSourceType getSourceType() {
        return sourceType;
    }

    QNVideoFormat getVideoEncodeFormat() {
        return videoEncodeFormat;
    }

    QNVideoFormat getVideoPreviewFormat() {
        return videoPreviewFormat;
    }

    int getBitrate() {
        return bitrate;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Builds a local track; QNRTCEngine.createTrackInfoBuilder() gives one.
     */
    public static class Builder {
        /**
         * Defaults to AUDIO, so a builder with no source type set makes an audio track.
         */
        private QNSourceType sourceType = QNSourceType.AUDIO;
        private QNVideoFormat videoEncodeFormat;
        private QNVideoFormat videoPreviewFormat;
        private int bitrate;
        private boolean master;

        Builder() {
        }

        public Builder setSourceType(QNSourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder setVideoEncodeFormat(QNVideoFormat format) {
            this.videoEncodeFormat = format;
            return this;
        }

        public Builder setVideoPreviewFormat(QNVideoFormat format) {
            this.videoPreviewFormat = format;
            return this;
        }

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setMaster(boolean master) {
            this.master = master;
            return this;
        }

        /**
         * The kind follows the source: AUDIO gives QNTrackKind.AUDIO and every other source gives
         * VIDEO. Each call generates a new id, so reusing one builder yields distinct tracks that
         * share the same settings.
         */
        public QNTrackInfo create() {
            QNTrackKind kind = sourceType == QNSourceType.AUDIO ? QNTrackKind.AUDIO : QNTrackKind.VIDEO;
            QNTrackInfo track = new QNTrackInfo(IdGenerator.generateId(), null, kind, sourceType);
            track.videoEncodeFormat = videoEncodeFormat;
            track.videoPreviewFormat = videoPreviewFormat;
            track.bitrate = bitrate;
            track.master = master;
            return track;
        }
    }
}
