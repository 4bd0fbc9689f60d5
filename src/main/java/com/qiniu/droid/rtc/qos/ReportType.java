/*
 * Names the two kinds of QoS report: an event or a task.
 */
package com.qiniu.droid.rtc.qos;

public enum ReportType {
    EVENT, TASK
}
