/*
 * Each call to create makes a new callback for one request. onResponse forwards the reply's type,
 * error and data to BaseTransport.onSignalResponse along with that request's own result holder and
 * latch, so no two requests share a result or a latch.
 */
package com.qiniu.droid.rtc.peer2;

import com.qiniu.droid.rtc.core.RtcError;
import com.qiniu.droid.rtc.signal.ResponseCallback;
import com.qiniu.droid.rtc.signal.SignalType;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Response callback bound to one result and latch; completes BaseTransport.sendSignal's wait.
 */
final class SignalResponseFactory implements ResponseCallback {

    private final BaseTransport.TransportResult<JSONObject> result;
    private final CountDownLatch latch;

    private SignalResponseFactory(BaseTransport.TransportResult<JSONObject> result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    public static ResponseCallback create(BaseTransport.TransportResult<JSONObject> result, CountDownLatch latch) {
        return new SignalResponseFactory(result, latch);
    }

    @Override
    public void onResponse(SignalType type, RtcError error, JSONObject data) {
        BaseTransport.onSignalResponse(result, latch, type, error, data);
    }
}
