/*
 * A Runnable that calls reconnect on its SubTransport when run, so the reconnect can be scheduled
 * as a task.
 */
package com.qiniu.droid.rtc.peer2;

final class DisconnectNotifyTask implements Runnable {

    private final SubTransport owner;

    private DisconnectNotifyTask(SubTransport owner) {
        this.owner = owner;
    }

    public static Runnable create(SubTransport owner) {
        return new DisconnectNotifyTask(owner);
    }

    @Override
    public void run() {
        owner.reconnect();
    }
}
