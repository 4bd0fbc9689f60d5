/*
 * Each task's progress model is created when its info is ready, looked up and updated as blocks
 * fetch, and removed when the task ends. ListenerModelHandler stores the models, and
 * Listener4Model keeps the per-block and total offsets. Each event goes first to the AssistExtend,
 * if one is set, and reaches the Listener4Callback only when the extend does not consume it.
 * infoReady is expected before fetchProgress and fetchEnd for a task, since those look the model
 * up and return quietly when none is stored and recovery is off.
 */
package com.liulishuo.okdownload.core.g.a;

import android.util.SparseArray;

import com.liulishuo.okdownload.core.cause.EndCause;

/**
 * Routes download events to one model per task. The assist extend sees each event first and, by
 * returning true, keeps it from reaching the callback.
 */
public class Listener4Assist<T extends Listener4Assist.Listener4Model> {

    /**
     * Optional; when null every event goes straight to the callback.
     */
    private AssistExtend assistExtend;
    /**
     * May be null, in which case an event stops after the extend.
     */
    Listener4Callback callback;
    private final ListenerModelHandler<T> modelHandler;

    /**
     * The factory builds one model per task id. It is called by infoReady, by lookups when
     * recovery is on, and by taskEnd for a task with no stored model.
     */
    public Listener4Assist(ListenerModelHandler.ModelCreator<T> factory) {
        this.modelHandler = new ListenerModelHandler<>(factory);
    }

    /**
     * Leaves the model's offsets as they are. The callback's BlockInfo is read from the
     * BreakpointInfo the model got in onInfoValid, so that info must hold this block index.
     */
    public void fetchEnd(com.liulishuo.okdownload.DownloadTask task, int blockIndex) {
        Listener4Model info = this.modelHandler.getOrRecoverModel(task, task.getInfo());
        if (info == null) {
            return;
        }
        if (this.assistExtend != null && this.assistExtend.dispatchBlockEnd(task, blockIndex, info)) {
            return;
        }

        if (this.callback != null) {
            this.callback.blockEnd(task, blockIndex, info.info.getBlock(blockIndex));
        }
    }

    /**
     * increaseBytes is the number of bytes just read, not an absolute offset; the model
     * accumulates it.
     */
    public void fetchProgress(com.liulishuo.okdownload.DownloadTask task, int blockIndex, long increaseBytes) {
        Listener4Model info = this.modelHandler.getOrRecoverModel(task, task.getInfo());
        if (info == null) {
            return;
        }
        // Offsets are updated before the interceptor runs, so the model stays current even for
        // consumed events. Block 2 at 100 with 50 new bytes becomes 150, and the total also grows
        // by 50. blockIndex must be a key filled by onInfoValid(info). Otherwise get returns null and
        // unboxing throws.
        long blockProgress = info.blockCurrentOffsetMap.get(blockIndex) + increaseBytes;
        info.blockCurrentOffsetMap.put(blockIndex, blockProgress);
        info.currentOffset += increaseBytes;
        if (this.assistExtend != null && this.assistExtend.dispatchFetchProgress(task, blockIndex, increaseBytes, info)) {
            return;
        }
        if (this.callback != null) {
            // Both values are absolute and read after the update: the block's new offset first,
            // then the task's new total.
            this.callback.progressBlock(task, blockIndex, blockProgress);
            this.callback.progress(task, info.currentOffset);
        }
    }

    /**
     * Creates a new model on every call, even when one already exists for this id. With a non-null
     * info its offsets start from the info's saved offsets, so a resumed download counts on from
     * the breakpoint.
     */
    public void infoReady(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info, boolean fromBreakpoint) {
        T taskInfo = this.modelHandler.addAndGetModel(task, info);
        if (this.assistExtend != null) {
            if (this.assistExtend.dispatchInfoReady(task, info, fromBreakpoint, taskInfo)) {
                return;
            }
        }

        if (this.callback != null) {
            this.callback.infoReady(task, info, fromBreakpoint, taskInfo);
        }
    }

    /**
     * Removes the task's model, so a later run with the same id starts from a fresh one. If none
     * was stored, a new one is built from the task's current info, so the extend and the callback
     * still get a model.
     */
    public synchronized void taskEnd(com.liulishuo.okdownload.DownloadTask task, EndCause cause, Exception realCause) {
        Listener4Model info = this.modelHandler.removeOrCreate(task, task.getInfo());
        if (this.assistExtend != null) {
            if (this.assistExtend.dispatchTaskEnd(task, cause, realCause, info)) {
                return;
            }
        }

        if (this.callback != null) {
            this.callback.taskEnd(task, cause, realCause, info);
        }
    }

    /**
     * Replaces any earlier extend; null sends every event to the callback.
     */
    public void setAssistExtend(AssistExtend interceptor) {
        this.assistExtend = interceptor;
    }

    public void setCallback(Listener4Callback callback) {
        this.callback = callback;
    }

    /**
     * When true, progress and block-end events for a task with no model create one from
     * task.getInfo() instead of being dropped.
     */
    public void setAlwaysRecoverAssistModel(boolean needCreate) {
        this.modelHandler.setAlwaysRecoverAssistModel(needCreate);
    }

    public boolean isAlwaysRecoverAssistModel() {
        return this.modelHandler.isAlwaysRecoverAssistModel();
    }

    public void setAlwaysRecoverAssistModelIfNotSet(boolean needCreate) {
        this.modelHandler.setAlwaysRecoverAssistModelIfNotSet(needCreate);
    }

    /**
     * The per-task state: the breakpoint info it was built from and the running offsets, which
     * fetchProgress updates in place.
     */
    public static class Listener4Model implements ListenerModelHandler.ListenerModel {
        com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info;
        // sum of the offsets of all blocks
        long currentOffset;
        // offset per block index
        SparseArray<Long> blockCurrentOffsetMap;
        private final int id;

        public Listener4Model(int id) {
            this.id = id;
        }

        @Override
        public int getId() {
            return this.id;
        }

        /**
         * A task with 3 blocks at 0, 100 and 200 gets keys 0, 1 and 2 with those offsets, and
         * currentOffset starts at info.getTotalOffset(). A second call replaces the map.
         */
        @Override
        public void onInfoValid(com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info) {
            this.info = info;
            this.currentOffset = info.getTotalOffset();
            SparseArray<Long> array = new SparseArray<>();
            int blockCount = info.getBlockCount();
            for (int i = 0; i < blockCount; i++) {
                array.put(i, info.getBlock(i).getCurrentOffset());
            }
            this.blockCurrentOffsetMap = array;
        }
    }

    /**
     * Gets only the events the extend did not consume.
     */
    public interface Listener4Callback {

        void blockEnd(com.liulishuo.okdownload.DownloadTask task, int blockIndex, com.liulishuo.okdownload.core.breakpoint.BlockInfo block);

        void progressBlock(com.liulishuo.okdownload.DownloadTask task, int blockIndex, long currentBlockOffset);

        void progress(com.liulishuo.okdownload.DownloadTask task, long currentOffset);

        void infoReady(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info, boolean fromBreakpoint, Listener4Model model);

        void taskEnd(com.liulishuo.okdownload.DownloadTask task, EndCause cause, Exception realCause, Listener4Model model);
    }

    /**
     * Returning true consumes the event, and the callback is not called for it. For progress
     * events the model passed in already holds the new offsets.
     */
    public interface AssistExtend {

        boolean dispatchBlockEnd(com.liulishuo.okdownload.DownloadTask task, int blockIndex, Listener4Model info);

        boolean dispatchFetchProgress(com.liulishuo.okdownload.DownloadTask task, int blockIndex, long increasingBytes, Listener4Model info);

        boolean dispatchInfoReady(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info, boolean fromBreakpoint, Listener4Model model);

        boolean dispatchTaskEnd(com.liulishuo.okdownload.DownloadTask task, EndCause cause, Exception realCause, Listener4Model model);
    }
}
