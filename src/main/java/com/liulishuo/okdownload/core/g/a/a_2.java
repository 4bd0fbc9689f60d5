package com.liulishuo.okdownload.core.g.a;

import android.util.SparseArray;

import com.liulishuo.okdownload.core.cause.EndCause;

/**
 * Routes download events to one model per task. The interceptor b sees each event first and, by
 * returning true, keeps it from reaching callback a.
 */
public class a_2<T extends a_2.c> {

    private a_3 b;
    b a;
    private final com.liulishuo.okdownload.core.g.a.c<T> c;

    public a_2(com.liulishuo.okdownload.core.g.a.c.b<T> factory) {
        this.c = new com.liulishuo.okdownload.core.g.a.c<>(factory);
    }

    /**
     * Handles a block end. Nothing is reported when no model exists for the task and recreation is
     * off.
     */
    public void a(com.liulishuo.okdownload.DownloadTask task, int blockIndex) {
        c info = this.c.b(task, task.getInfo());
        if (info == null) {
            return;
        }
        if (this.b != null && this.b.a(task, blockIndex, info)) {
            return;
        }

        if (this.a != null) {
            this.a.blockEnd(task, blockIndex, info.a.getBlock(blockIndex));
        }
    }

    public void a(com.liulishuo.okdownload.DownloadTask task, int blockIndex, long increaseBytes) {
        c info = this.c.b(task, task.getInfo());
        if (info == null) {
            return;
        }
        // Offsets are updated before the interceptor runs, so the model stays current even for
        // consumed events. Block 2 at 100 with 50 new bytes becomes 150, and the total also grows
        // by 50. blockIndex must be a key filled by c.a(info). Otherwise get returns null and
        // unboxing throws.
        long blockProgress = ((Long)info.c.get(blockIndex)).longValue() + increaseBytes;
        info.c.put(blockIndex, Long.valueOf(blockProgress));
        info.b += increaseBytes;
        if (this.b != null && this.b.a(task, blockIndex, increaseBytes, info)) {
            return;
        }
        if (this.a != null) {
            this.a.progressBlock(task, blockIndex, blockProgress);
            this.a.progress(task, info.b);
        }
    }

    public void a(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info, boolean fromBreakpoint) {
        // Always builds and stores a fresh model for the task.
        T taskInfo = this.c.a(task, info);
        if (this.b != null) {
            if (this.b.a(task, info, fromBreakpoint, taskInfo)) {
                return;
            }
        }

        if (this.a != null) {
            this.a.infoReady(task, info, fromBreakpoint, taskInfo);
        }
    }

    /**
     * Takes the model out of the store, so later events for this task find none unless recreation
     * is enabled.
     */
    public synchronized void a(com.liulishuo.okdownload.DownloadTask task, EndCause cause, Exception realCause) {
        c info = this.c.c(task, task.getInfo());
        if (this.b != null) {
            if (this.b.a(task, cause, realCause, info)) {
                return;
            }
        }

        if (this.a != null) {
            this.a.taskEnd(task, cause, realCause, info);
        }
    }

    public void a(a_3 interceptor) {
        this.b = interceptor;
    }

    public void a(b callback) {
        this.a = callback;
    }

    public void a(boolean needCreate) {
        this.c.a(needCreate);
    }

    public boolean a() {
        return this.c.a();
    }

    public void b(boolean needCreate) {
        this.c.b(needCreate);
    }

    public static class c implements com.liulishuo.okdownload.core.g.a.c.a_2 {
        com.liulishuo.okdownload.core.breakpoint.BreakpointInfo a;
        // sum of the offsets of all blocks
        long b;
        // offset per block index
        SparseArray<Long> c;
        private final int d;

        public c(int id) {
            this.d = id;
        }

        @Override
        public int a() {
            return this.d;
        }

        /**
         * Resets the total and every block offset from the info. With three blocks the keys are 0,
         * 1 and 2.
         */
        @Override
        public void a(com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info) {
            this.a = info;
            this.b = info.getTotalOffset();
            SparseArray<Long> array = new SparseArray<>();
            int blockCount = info.getBlockCount();
            for (int i = 0; i < blockCount; i++) {
                array.put(i, info.getBlock(i).getCurrentOffset());
            }
            this.c = array;
        }
    }

    public interface b {

        void blockEnd(com.liulishuo.okdownload.DownloadTask task, int blockIndex, com.liulishuo.okdownload.core.breakpoint.BlockInfo block);

        void progressBlock(com.liulishuo.okdownload.DownloadTask task, int blockIndex, long currentBlockOffset);

        void progress(com.liulishuo.okdownload.DownloadTask task, long currentOffset);

        void infoReady(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info, boolean fromBreakpoint, c model);

        void taskEnd(com.liulishuo.okdownload.DownloadTask task, EndCause cause, Exception realCause, c model);
    }

    public interface a_3 {

        boolean a(com.liulishuo.okdownload.DownloadTask task, int blockIndex, c info);

        boolean a(com.liulishuo.okdownload.DownloadTask task, int blockIndex, long increasingBytes, c info);

        boolean a(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info, boolean fromBreakpoint, c model);

        boolean a(com.liulishuo.okdownload.DownloadTask task, EndCause cause, Exception realCause, c model);
    }
}
