package com.qiniu.droid.rtc.peer2;

import com.qiniu.droid.rtc.core.RtcError;

/**
 * Receives the errors a transport reports on its handler thread.
 */
public interface TransportListener {

    void onError(RtcError error);
}
