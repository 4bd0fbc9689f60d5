package com.qiniu.droid.rtc.peer2;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.peer.RtcProducer;
import com.qiniu.droid.rtc.peer.StatsListener;

import java.util.List;

import org.webrtc.MediaStreamTrack;

/**
 * Events of the publish and subscribe transports, besides their errors.
 */
public interface PeerEventListener extends TransportListener {

    void onStatisticsReport(QNStatisticsReport report);

    /**
     * @param pcid the server's id of the sub-pc that is now connected
     */
    void onTransportReady(String pcid);

    void onConsumersAdded(List<StatsListener> consumers);

    void onConsumersRemoved(List<StatsListener> consumers);

    void onTrackAdded(String userId, MediaStreamTrack track);

    /**
     * @param pcid the server's id of the pub-pc that is now connected
     */
    void onPubPcReady(String pcid);

    void onProducersPublished(List<RtcProducer> producers);

    void onProducersUnpublished(List<RtcProducer> producers);

    void onProducersMuted(List<RtcProducer> producers);

    void onProducersPublishFailed(List<RtcProducer> producers);
}
