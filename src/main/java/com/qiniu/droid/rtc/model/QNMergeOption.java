/*
 * Holds where one user's stream sits in a merged picture, filled in through setters, and turns
 * that placement into the JSON sent for the user.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONObject;

/**
 * Where one user's stream sits in the merged picture; sent as set-merge-opt.
 */
public class QNMergeOption {
    private String userId;
    private int x;
    private int y;
    private int z;
    private int width;
    private int height;
    private boolean hidden;
    private boolean muted;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setZ(int z) {
        this.z = z;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Writes position, stacking order z, size as w and h, and the hidden and muted flags; the user
     * id is not among the keys.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "x", x);
        JsonUtils.put(json, "y", y);
        JsonUtils.put(json, "z", z);
        JsonUtils.put(json, "w", width);
        JsonUtils.put(json, "h", height);
        JsonUtils.put(json, "hidden", hidden);
        JsonUtils.put(json, "muted", muted);
        return json;
    }

    @Override
    public String toString() {
        // Puts the user id in front of the JSON, since the JSON itself does not carry it.
        return "userId = " + userId + ", " + toJsonObject();
    }
}
