/*
 * Calls handlerRestartIce on its transport when run, the same call RestartIceTask makes, but as a
 * distinct Runnable class.
 */
package com.qiniu.droid.rtc.peer2;

final class RecoverRestartIceTask implements Runnable {

    private final BaseTransport transport;

    private RecoverRestartIceTask(BaseTransport transport) {
        this.transport = transport;
    }

    public static Runnable create(BaseTransport transport) {
        return new RecoverRestartIceTask(transport);
    }

    @Override
    public void run() {
        transport.handlerRestartIce();
    }
}
