/*
 * A Runnable that calls handlerRestartIce on its transport, so an ICE restart can run as a
 * scheduled task.
 */
package com.qiniu.droid.rtc.peer2;

final class RestartIceTask implements Runnable {

    private final BaseTransport transport;

    private RestartIceTask(BaseTransport transport) {
        this.transport = transport;
    }

    public static Runnable create(BaseTransport transport) {
        return new RestartIceTask(transport);
    }

    @Override
    public void run() {
        transport.handlerRestartIce();
    }
}
