/*
 * A Runnable that calls restartIce on its SubTransport, so the restart can run as a scheduled
 * task.
 */
package com.qiniu.droid.rtc.peer2;

final class RestartNotifyTask implements Runnable {

    private final SubTransport owner;

    private RestartNotifyTask(SubTransport owner) {
        this.owner = owner;
    }

    public static Runnable create(SubTransport owner) {
        return new RestartNotifyTask(owner);
    }

    @Override
    public void run() {
        owner.restartIce();
    }
}
