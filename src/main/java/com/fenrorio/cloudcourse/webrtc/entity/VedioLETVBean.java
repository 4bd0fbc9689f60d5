/*
 * Holds the three string values the video back end stores for an uploaded video: its uri, its
 * video id and its unique video key, with plain getters and setters.
 */
package com.fenrorio.cloudcourse.webrtc.entity;

/**
 * @Description: 乐视后台保存的数据
 */
public class VedioLETVBean {
    private String uri;
    private String video_id;
    private String video_unique;

    public String getUri() {
        return uri;
    }

    public String getVideo_id() {
        return video_id;
    }

    public String getVideo_unique() {
        return video_unique;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public void setVideo_unique(String video_unique) {
        this.video_unique = video_unique;
    }
}
