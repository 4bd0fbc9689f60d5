package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONObject;

/**
 * A server-side merge job; its id names it in create-merge-job and stop-merge.
 */
public class QNMergeJob {
    private String mergeJobId;

    public String getMergeJobId() {
        return mergeJobId;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "id", mergeJobId);
        return json;
    }
}
