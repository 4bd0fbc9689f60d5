/*
 * Wraps the close of one transport as a Runnable so it can be run as a task; running it hands the
 * transport and latch to BaseTransport.runClose.
 */
package com.qiniu.droid.rtc.peer2;

import java.util.concurrent.CountDownLatch;

final class CloseTask implements Runnable {

    private final BaseTransport transport;
    private final CountDownLatch latch;

    private CloseTask(BaseTransport transport, CountDownLatch latch) {
        this.transport = transport;
        this.latch = latch;
    }

    public static Runnable create(BaseTransport transport, CountDownLatch latch) {
        return new CloseTask(transport, latch);
    }

    @Override
    public void run() {
        BaseTransport.runClose(transport, latch);
    }
}
