/*
 * Calls handlerAutoReconnect on its transport when run, the same call ReconnectTask makes, but as
 * a distinct Runnable class.
 */
package com.qiniu.droid.rtc.peer2;

final class RecoverReconnectTask implements Runnable {

    private final BaseTransport transport;

    private RecoverReconnectTask(BaseTransport transport) {
        this.transport = transport;
    }

    public static Runnable create(BaseTransport transport) {
        return new RecoverReconnectTask(transport);
    }

    @Override
    public void run() {
        transport.handlerAutoReconnect();
    }
}
