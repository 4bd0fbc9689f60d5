/*
 * A Runnable that carries one transport and one error; running it passes both to
 * BaseTransport.notifyError, so the error is reported from a scheduled task.
 */
package com.qiniu.droid.rtc.peer2;

import com.qiniu.droid.rtc.core.RtcError;

final class NotifyErrorTask implements Runnable {

    private final BaseTransport transport;
    private final RtcError error;

    private NotifyErrorTask(BaseTransport transport, RtcError error) {
        this.transport = transport;
        this.error = error;
    }

    public static Runnable create(BaseTransport transport, RtcError error) {
        return new NotifyErrorTask(transport, error);
    }

    @Override
    public void run() {
        BaseTransport.notifyError(transport, error);
    }
}
