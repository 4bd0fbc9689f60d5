/*
 * Collects event records for one report: a JSON object holding device and app fields that every
 * report carries, plus an array of event entries kept in arrival order. addItem turns each
 * ReportItem into a JSON entry. getReport attaches the session id and the entries to that same
 * object and returns it. reset starts a new object with the common fields and no entries.
 * getReport hands back the live object, not a copy, so the caller takes it and then calls reset
 * before adding more.
 */
package com.qiniu.droid.rtc.qos;

import android.content.Context;

import com.qiniu.droid.rtc.util.IdGenerator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class EventRecorder {
    /**
     * The object getReport returns. It holds the common fields and any room info, and after
     * getReport it also holds session_id and items.
     */
    private JSONObject commonData;
    /**
     * Null after construction or reset until the first addItem, so a recorder with no events
     * reports no items key.
     */
    private JSONArray items;
    private Context appContext;
    private String sessionId;
    private String deviceId;

    public EventRecorder(Context context, String sdkId) {
        this.appContext = context.getApplicationContext();
        this.deviceId = sdkId;
        // reset fills commonData through fillCommonFields, which reads deviceId and appContext, so
        // both must be assigned before this call.
        reset();
    }

    private void fillCommonFields(JSONObject commonData) {
        putField(commonData, "qos_version", "1.0");
        putField(commonData, "device_id", this.deviceId);
        putField(commonData, "bundle_id", IdGenerator.getBundleId(this.appContext));
        putField(commonData, "app_version", IdGenerator.getAppVersion(this.appContext));
        putField(commonData, "sdk_version", "2.1.0");
        putField(commonData, "device_model", IdGenerator.getDeviceModel());
        putField(commonData, "os_platform", "Android");
        putField(commonData, "os_version", IdGenerator.getOsVersion());
    }

    private void putField(JSONObject json, String key, Object val) {
        try {
            json.put(key, val);
        } catch (JSONException e) {
            // JSONObject.put throws JSONException for a null key or a NaN or infinite double. The
            // error is only logged and that key is skipped, so one bad value does not lose the
            // rest of the entry or report.
            Logging.e("EventRecorder", "jsonPut error: " + e.getMessage());
        }
    }

    /**
     * With no items the object still holds the common fields, so its length is above zero and
     * QosManager.composeItems queues it anyway.
     */
    public synchronized JSONObject getReport() {
        if (items != null) {
            if (items.length() > 0) {
                // A repeat call before reset overwrites the same two keys with the current values
                // rather than adding new ones.
                putField(commonData, "session_id", sessionId);
                putField(commonData, "items", items);
            }
        }

        return commonData;
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        Logging.i("EventRecorder", "setSessionId: " + this.sessionId);
    }

    /**
     * Room fields live on commonData, and reset replaces that object, so they are gone from every
     * report built after a reset.
     */
    public synchronized void setRoomInfo(String userId, String roomName, String appId) {
        putField(commonData, "user_id", userId);
        putField(commonData, "room_name", roomName);
        putField(commonData, "app_id", appId);
    }

    public synchronized boolean addItem(ReportItem item) {
        if (item == null) {
            Logging.e("EventRecorder", "event item is null!");
            return false;
        }

        JSONObject itemJs = new JSONObject();
        putField(itemJs, "timestamp", item.timestamp);
        // An eventId of 0 or below leaves event_id out of the entry.
        if (item.eventId > 0) {
            putField(itemJs, "event_id", item.eventId);
        }

        if ((item.params != null) && !item.params.isEmpty()) {
            // Params are written after timestamp and event_id, so a param named either key
            // overwrites it.
            for (Map.Entry<String, Object> entry : item.params.entrySet()) {
                putField(itemJs, entry.getKey(), entry.getValue());
            }
        }

        if (items == null) {
            items = new JSONArray();
        }
        items.put(itemJs);
        Logging.d("EventRecorder", "new item: event_id = " + item.eventId);

        return true;
    }

    public synchronized void reset() {
        Logging.i("EventRecorder", "reset data");
        commonData = new JSONObject();
        fillCommonFields(commonData);
        items = null;
    }

    /**
     * Number of entries since the last reset, 0 while items is null. QosManager.maybeFlush adds
     * this to the task count to decide when to flush.
     */
    public int getItemCount() {
        return items != null ? items.length() : 0;
    }
}
