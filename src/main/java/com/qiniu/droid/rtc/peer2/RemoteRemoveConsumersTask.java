/*
 * Packages a call to SubTransport.handleRemoteRemoveConsumers with a fixed consumer list as a
 * Runnable, so the removal can be queued and run later.
 */
package com.qiniu.droid.rtc.peer2;

import java.util.List;

final class RemoteRemoveConsumersTask implements Runnable {
    private final SubTransport transport;
    private final List consumers;

    private RemoteRemoveConsumersTask(SubTransport transport, List consumers) {
        this.transport = transport;
        this.consumers = consumers;
    }

    public static Runnable create(SubTransport transport, List consumers) {
        return new RemoteRemoveConsumersTask(transport, consumers);
    }

    @Override
    public void run() {
        // The list given to create is passed on as the same reference.
        transport.handleRemoteRemoveConsumers(consumers);
    }
}
