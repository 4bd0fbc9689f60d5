/*
 * Adapts the library's StatsObserver callback: each completed stats request hands its reports,
 * together with the listener captured at creation, to SubTransport.onStatsReport.
 */
package com.qiniu.droid.rtc.peer2;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

import com.qiniu.droid.rtc.peer.StatsListener;

final class StatsObserverFactory implements StatsObserver {

    private final SubTransport transport;
    private final StatsListener listener;

    private StatsObserverFactory(SubTransport transport, StatsListener listener) {
        this.transport = transport;
        this.listener = listener;
    }

    public static StatsObserver create(SubTransport transport, StatsListener listener) {
        return new StatsObserverFactory(transport, listener);
    }

    @Override
    public void onComplete(StatsReport[] statsReports) {
        // The report array is passed on as received.
        transport.onStatsReport(listener, statsReports);
    }
}
