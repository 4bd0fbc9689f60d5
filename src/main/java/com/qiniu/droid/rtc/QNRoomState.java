/*
 * Connection states of a room, as passed to QNRoomEventListener.onStateChanged.
 */
package com.qiniu.droid.rtc;

public enum QNRoomState {
    IDLE, CONNECTING, CONNECTED, RECONNECTING, RECONNECTED
}
