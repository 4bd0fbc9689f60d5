package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.core.RtcError;

/**
 * State of the signal connection, reported on the signal client's thread.
 */
public interface SignalCallback {

    /**
     * The server accepted the auth message; queued messages have been sent.
     */
    void onConnected();

    /**
     * @param error the auth error from the server, 20100 for a socket error, or the close code
     *              and reason of the socket
     */
    void onDisconnected(RtcError error);
}
