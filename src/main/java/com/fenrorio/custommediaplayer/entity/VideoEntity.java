/*
 * Mutable description of one playable video: its display name, cover URL, the two lookup
 * identifiers, and the engine type that decides how a player resolves it to a stream.
 */
package com.fenrorio.custommediaplayer.entity;

/**
 * One video to play. For the engine type "typeLeTv" the video cloud finds it by uu and vu.
 */
public class VideoEntity {
    private String id;
    private String videoName;
    private String coverUrl;
    /**
     * Sent together with vu as query parameters of the cloud lookup; neither is checked here.
     */
    private String uu;
    private String vu;
    /**
     * SimpleVideoPlayer plays the video only when this equals its engine constant; any other
     * value, null included, ends in an onError report.
     */
    private String videoEngineType;
    private boolean playing;

    public void setId(String id) {
        this.id = id;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getUu() {
        return uu;
    }

    public void setUu(String uu) {
        this.uu = uu;
    }

    public String getVu() {
        return vu;
    }

    public void setVu(String vu) {
        this.vu = vu;
    }

    public String getVideoEngineType() {
        return videoEngineType;
    }

    public void setVideoEngineType(String videoEngineType) {
        this.videoEngineType = videoEngineType;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
