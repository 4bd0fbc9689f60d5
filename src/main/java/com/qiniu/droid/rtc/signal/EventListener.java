package com.qiniu.droid.rtc.signal;

import org.json.JSONObject;

/**
 * Receives the signals of the types it was added for.
 */
public interface EventListener {

    void onTransportEvent(SignalType type, JSONObject data);
}
