package com.qiniu.droid.rtc.qos;

import java.util.HashMap;
import java.util.Map;

/**
 * One QoS item: an event id, when it happened and its fields.
 */
public class ReportItem {
    public int eventId;
    public long timestamp;
    public Map<String, Object> params = new HashMap<>();

    public ReportItem(int eventId) {
        this.eventId = eventId;
        this.timestamp = System.currentTimeMillis();
    }
}
