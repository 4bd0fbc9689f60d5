package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.core.RtcError;

import org.json.JSONObject;

/**
 * Completes one request: error code 0 with the response, or the error (data null on timeout).
 */
public interface ResponseCallback {

    void onResponse(SignalType type, RtcError error, JSONObject data);
}
