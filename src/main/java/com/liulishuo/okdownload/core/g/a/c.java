package com.liulishuo.okdownload.core.g.a;

import android.util.SparseArray;

/**
 * Keeps one model in the single slot a and any further ones in b, keyed by task id.
 */
public class c<T extends c.a_2> {

    final SparseArray<T> b = new SparseArray<T>();
    private final b<T> d;
    // the first created info is held here, later ones go to b
    volatile T a;
    private Boolean c;

    c(b<T> factory) {
        this.d = factory;
    }

    T a(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info) {
        // The factory runs outside the lock. Only the slot and map updates are synchronized.
        T taskInfo = this.d.b(task.getId());
        synchronized (this) {
            if (this.a == null) {
                this.a = taskInfo;
            } else {
                this.b.put(task.getId(), taskInfo);
            }
            if (info != null) {
                taskInfo.a(info);
            }
            return taskInfo;
        }
    }

    public void a(boolean needCreate) {
        this.c = needCreate;
    }

    public boolean a() {
        // An unset flag counts as false.
        return this.c != null && this.c;
    }

    public void b(boolean needCreate) {
        // Sets the flag only if nothing has set it yet, so an earlier a(boolean) wins.
        if (this.c == null) {
            this.c = needCreate;
        }
    }

    T b(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info) {
        int id = task.getId();
        T taskInfo = null;
        synchronized (this) {
            if (this.a != null && this.a.a() == id) {
                taskInfo = this.a;
            }
        }
        if (taskInfo == null) {
            taskInfo = this.b.get(id);
        }
        // A missing model is created and stored only when recreation is enabled. Otherwise null is
        // returned.
        if (taskInfo == null && this.a()) {
            return this.a(task, info);
        }
        return taskInfo;
    }

    T c(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo breakpointInfo) {
        int id = task.getId();
        T taskInfo = null;
        synchronized (this) {
            if (this.a != null && this.a.a() == id) {
                taskInfo = this.a;
                this.a = null;
            } else {
                taskInfo = this.b.get(id);
                this.b.remove(id);
            }
        }
        // A model that is not found is built fresh for this call and is not stored.
        if (taskInfo == null) {
            taskInfo = this.d.b(id);
            if (breakpointInfo != null) {
                taskInfo.a(breakpointInfo);
            }
        }
        return taskInfo;
    }

    public interface b<T extends a_2> {

        T b(int id);
    }

    public interface a_2 {

        int a();

        void a(com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info);
    }
}
