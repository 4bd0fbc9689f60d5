/*
 * Lets SubTransport register a signal listener that carries the id, result holder and latch of one
 * pending wait, so the shared static handler can fill that result and release that waiting thread.
 * Instances come only from create, since the constructor is private.
 */
package com.qiniu.droid.rtc.peer2;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import com.qiniu.droid.rtc.signal.SignalType;

/**
 * Signal listener bound to one id, result and latch. Every event is forwarded with these three to
 * SubTransport.onSubPcNotification.
 */
final class ListenerFactory implements com.qiniu.droid.rtc.signal.EventListener {

    private final String id;
    private final BaseTransport.TransportResult<Boolean> result;
    private final CountDownLatch latch;

    private ListenerFactory(String id, BaseTransport.TransportResult<Boolean> result, CountDownLatch latch) {
        this.id = id;
        this.result = result;
        this.latch = latch;
    }

    public static com.qiniu.droid.rtc.signal.EventListener create(String id, BaseTransport.TransportResult<Boolean> result, CountDownLatch latch) {
        return new ListenerFactory(id, result, latch);
    }

    @Override
    public void onTransportEvent(SignalType type, JSONObject args) {
        // The listener keeps no state of its own; all decisions about the event are made in
        // onSubPcNotification.
        SubTransport.onSubPcNotification(id, result, latch, type, args);
    }
}
