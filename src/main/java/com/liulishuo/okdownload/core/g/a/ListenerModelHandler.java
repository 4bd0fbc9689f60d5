/*
 * Stores the progress model of each download task by task id, creates models through the
 * ModelCreator, and hands them out for lookup and removal. A model added while the single slot is
 * empty goes there; later ones go to modelList until they are removed. Lookups check the slot
 * first, then the list, and can create a model when the recover flag is on.
 */
package com.liulishuo.okdownload.core.g.a;

import android.util.SparseArray;

/**
 * Keeps one model in the single slot singleTaskModel and any further ones in modelList, keyed by task id.
 */
public class ListenerModelHandler<T extends ListenerModelHandler.ListenerModel> {

    final SparseArray<T> modelList = new SparseArray<T>();
    private final ModelCreator<T> creator;
    // the first created info is held here, later ones go to modelList
    volatile T singleTaskModel;
    /**
     * Null means unset; isAlwaysRecoverAssistModel reads null as false.
     */
    private Boolean alwaysRecoverModel;

    ListenerModelHandler(ModelCreator<T> factory) {
        this.creator = factory;
    }

    /**
     * Builds the model outside the lock, then stores it. If the slot is taken, even by the same
     * id, the new model goes into modelList and replaces any entry there with that id.
     */
    T addAndGetModel(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info) {
        T taskInfo = this.creator.create(task.getId());
        synchronized (this) {
            if (this.singleTaskModel == null) {
                this.singleTaskModel = taskInfo;
            } else {
                this.modelList.put(task.getId(), taskInfo);
            }
            if (info != null) {
                taskInfo.onInfoValid(info);
            }
            return taskInfo;
        }
    }

    public void setAlwaysRecoverAssistModel(boolean needCreate) {
        this.alwaysRecoverModel = needCreate;
    }

    public boolean isAlwaysRecoverAssistModel() {
        return this.alwaysRecoverModel != null && this.alwaysRecoverModel;
    }

    public void setAlwaysRecoverAssistModelIfNotSet(boolean needCreate) {
        // Sets the flag only if nothing has set it yet, so an earlier setAlwaysRecoverAssistModel wins.
        if (this.alwaysRecoverModel == null) {
            this.alwaysRecoverModel = needCreate;
        }
    }

    /**
     * Returns null when neither the slot nor the list holds the id and the recover flag is off.
     * With the flag on, it adds a new model, filled from info when info is not null.
     */
    T getOrRecoverModel(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info) {
        int id = task.getId();
        T taskInfo = null;
        synchronized (this) {
            if (this.singleTaskModel != null && this.singleTaskModel.getId() == id) {
                taskInfo = this.singleTaskModel;
            }
        }
        if (taskInfo == null) {
            taskInfo = this.modelList.get(id);
        }
        if (taskInfo == null && this.isAlwaysRecoverAssistModel()) {
            return this.addAndGetModel(task, info);
        }
        return taskInfo;
    }

    /**
     * Always returns a model: the stored one, now removed, or a new one that is not stored, filled
     * from breakpointInfo. When the slot holds another id, only modelList is checked.
     */
    T removeOrCreate(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo breakpointInfo) {
        int id = task.getId();
        T taskInfo = null;
        synchronized (this) {
            if (this.singleTaskModel != null && this.singleTaskModel.getId() == id) {
                taskInfo = this.singleTaskModel;
                this.singleTaskModel = null;
            } else {
                taskInfo = this.modelList.get(id);
                this.modelList.remove(id);
            }
        }
        if (taskInfo == null) {
            taskInfo = this.creator.create(id);
            if (breakpointInfo != null) {
                taskInfo.onInfoValid(breakpointInfo);
            }
        }
        return taskInfo;
    }

    public interface ModelCreator<T extends ListenerModel> {

        T create(int id);
    }

    /**
     * onInfoValid runs right after create whenever a breakpoint info is at hand.
     */
    public interface ListenerModel {

        int getId();

        void onInfoValid(com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info);
    }
}
