/*
 * Buffers periodic per-stream stats as JSON entries for one task report. It records at most one
 * entry per stream_id in each minimum interval, which is 10 s by default and can be set between 10
 * and 120 s. addItem checks that interval, copies timestamp and params into an entry, and stores
 * the stream's time. getReport returns null when there are no entries, and otherwise the session
 * id plus the entries. reset clears the entries but keeps the per-stream times, so the interval
 * check carries over into the next report.
 */
package com.qiniu.droid.rtc.qos;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class TaskRecorder {
    private String sessionId;
    private JSONObject data;
    private JSONArray items;
    /**
     * Throttle window in milliseconds, compared against the gap between item timestamps.
     */
    private int minIntervalMs;
    /**
     * Last recorded timestamp for each stream_id. reset does not clear it.
     */
    private Map<String, Long> lastReportTimes;

    public TaskRecorder() {
        this.minIntervalMs = 10 * 1000; // 10 seconds
        this.lastReportTimes = new HashMap<>();
        reset();
    }

    private void putField(JSONObject json, String key, Object val) {
        try {
            json.put(key, val);
        } catch (JSONException e) {
            Logging.e("TaskRecorder", "jsonPut error: " + e.getMessage());
        }
    }

    // Records at most one item per stream within the minimum interval.
    private boolean shouldRecord(ReportItem item) {
        if (item == null) {
            Logging.e("TaskRecorder", "task item is null!");
            return false;
        }

        // Items with no stream_id, or an empty one, are never recorded.
        String streamIdMix = (String) item.params.get("stream_id");
        if (TextUtils.isEmpty(streamIdMix)) {
            return false;
        }

        if (!lastReportTimes.containsKey(streamIdMix)) {
            return true;
        }

        // Example with the default 10000 ms: last entry at 5000 and a new one at 14000 give 9000,
        // which is rejected; at 15000 the gap is 10000, which is accepted.
        long timeDiff = item.timestamp - lastReportTimes.get(streamIdMix);
        return timeDiff >= minIntervalMs;
    }

    /**
     * Unlike EventRecorder, an empty recorder gives null, so QosManager.composeItems queues
     * nothing for it.
     */
    public synchronized JSONObject getReport() {
        if (items == null || items.length() == 0) {
            return null;
        }

        putField(data, "session_id", sessionId);
        putField(data, "items", items);

        return data;
    }

    public void setMinInterval(int intervalMs) {
        // Both bounds are inclusive: 10000 and 120000 are accepted, while 9999 is rejected and the
        // old value kept.
        if (intervalMs > 120 * 1000 || intervalMs < 10 * 1000) {
            Logging.e("TaskRecorder", "The recording interval must be more than 10 seconds and less than 120 seconds.");
            return;
        }
        minIntervalMs = intervalMs;
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        Logging.i("TaskRecorder", "setSessionId: " + this.sessionId);
    }

    public synchronized boolean addItem(ReportItem item) {
        if (!shouldRecord(item)) {
            return false;
        }

        JSONObject itemJs = new JSONObject();
        putField(itemJs, "timestamp", item.timestamp);
        if ((item.params != null) && !item.params.isEmpty()) {
            for (Map.Entry<String, Object> entry : item.params.entrySet()) {
                putField(itemJs, entry.getKey(), entry.getValue());
            }
        }

        if (items == null) {
            items = new JSONArray();
        }

        items.put(itemJs);
        // Only accepted items move the stream's time, so a rejected item does not push the next
        // allowed time later.
        lastReportTimes.put((String) item.params.get("stream_id"), item.timestamp);
        Logging.d("TaskRecorder", "new item: " + itemJs.toString());

        return true;
    }

    public synchronized void reset() {
        Logging.i("TaskRecorder", "reset data");
        // The new object is empty: task reports carry no device fields, and that is how QosManager
        // tells them apart from event reports.
        data = new JSONObject();
        items = null;
    }

    /**
     * Number of entries since the last reset, 0 while items is null.
     */
    public int getItemCount() {
        return items != null ? items.length() : 0;
    }
}
