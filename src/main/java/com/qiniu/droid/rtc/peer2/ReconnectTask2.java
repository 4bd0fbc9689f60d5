package com.qiniu.droid.rtc.peer2;

final class ReconnectTask2 implements Runnable {

    private final SubTransport owner;

    private ReconnectTask2(SubTransport owner) {
        this.owner = owner;
    }

    public static Runnable create(SubTransport owner) {
        return new ReconnectTask2(owner);
    }

    @Override
    public void run() {
        owner.reconnect();
    }
}
