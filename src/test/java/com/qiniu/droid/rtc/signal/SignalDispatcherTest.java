/*
 * Checks SignalDispatcher's request routing. scheduleRequest stamps the request with an rpcid
 * starting "android-". A reply with that rpcid goes once to the request's callback, while replies
 * with other rpcids, or later ones with the same rpcid, go to the listeners registered for that
 * signal type. A request that gets no reply before its timeout is answered with error 20102 and
 * null data.
 */
package com.qiniu.droid.rtc.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SignalDispatcherTest {

    @Test
    public void replyGoesToItsRequestByRpcidAndOtherSignalsToListeners() throws Exception {
        SignalDispatcher client = new SignalDispatcher(null, Collections.<SignalType>emptySet());
        List<String> got = new ArrayList<>();
        // The listener is registered only for PUB_PC_RES, the reply type used below.
        client.addListener(EnumSet.of(SignalType.PUB_PC_RES), (type, data) -> got.add("listener " + data.optString("rpcid")));
        JSONObject request = new JSONObject();
        // scheduleRequest writes the rpcid into this same JSONObject, which is how the test reads
        // it back.
        client.scheduleRequest(SignalType.PUB_PC, request,
                (type, error, data) -> got.add(type + " " + error.getCode() + " " + data.optString("pcid")), 6000);
        String rpcid = request.getString("rpcid");
        assertTrue(rpcid.startsWith("android-"));

        // Three replies: an unknown rpcid goes to the listener; the matching one reaches the
        // callback with code 10052 and pcid p1; a repeat of the matching rpcid goes to the
        // listener, as the request was already answered.
        client.onMessage(SignalType.PUB_PC_RES, new JSONObject().put("rpcid", "other"));
        client.onMessage(SignalType.PUB_PC_RES, new JSONObject().put("rpcid", rpcid).put("code", 10052).put("pcid", "p1"));
        client.onMessage(SignalType.PUB_PC_RES, new JSONObject().put("rpcid", rpcid));
        assertEquals(Arrays.asList("listener other", "PUB_PC 10052 p1", "listener " + rpcid), got);
        client.stopLooper();
    }

    @Test
    public void unansweredRequestTimesOutWith20102() throws Exception {
        SignalDispatcher client = new SignalDispatcher(null, Collections.<SignalType>emptySet());
        // Capacity one, because exactly one timeout reply is expected.
        BlockingQueue<Object[]> got = new ArrayBlockingQueue<>(1);
        client.scheduleRequest(SignalType.SUB_PC, new JSONObject(),
                (type, error, data) -> got.add(new Object[] {type, error.getCode(), data}), 100);
        // Moving the clock 150 ms past the 100 ms timeout fires it; poll gives the dispatcher's
        // thread up to 5 s to deliver.
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        Object[] reply = got.poll(5, TimeUnit.SECONDS);
        assertEquals(SignalType.SUB_PC, reply[0]);
        assertEquals(20102, reply[1]);
        assertNull(reply[2]);
        client.stopLooper();
    }
}
