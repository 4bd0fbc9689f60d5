/*
 * Reports errors as RtcError; RTCPeerCore relays them to PeerListener.
 */
package com.qiniu.droid.rtc.core;

public interface EventCallback {
    void onError(RtcError error);
}
