/*
 * A Runnable that calls handlerAutoReconnect on its transport, so a reconnect can be scheduled as
 * a task.
 */
package com.qiniu.droid.rtc.peer2;

final class ReconnectTask implements Runnable {

    private final BaseTransport transport;

    private ReconnectTask(BaseTransport transport) {
        this.transport = transport;
    }

    public static Runnable create(BaseTransport transport) {
        return new ReconnectTask(transport);
    }

    @Override
    public void run() {
        transport.handlerAutoReconnect();
    }
}
