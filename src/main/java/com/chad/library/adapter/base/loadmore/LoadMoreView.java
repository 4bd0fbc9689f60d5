/*
 * Holds the state of a footer row that loads more items and applies it to a view holder. convert
 * reads loadMoreStatus and, for each of the codes 1 to 4, passes a show flag for the loading, end
 * and fail views to the holder's setGone. Subclasses supply the layout and the three view ids. A
 * fail id of 0 makes that view skipped, and an end id of 0 makes isLoadEndGone report true.
 */
package com.chad.library.adapter.base.loadmore;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * 底部加载更多
 */

public abstract class LoadMoreView {

    /** 加载状态 */
    private int loadMoreStatus = 1;
    /** 状态为已结束时，是否隐藏 */
    private boolean loadEndGone = false;



    /** loading的视图id */
    protected abstract int getLoadingViewId();

    /** 没有更多数据的视图id */
    protected abstract int getLoadEndViewId();

    /** 加载失败的视图id */
    protected abstract int getLoadFailViewId();

    public abstract int getLayoutId();



    private void setLoadingVisible(BaseViewHolder holder, boolean visible) {
        holder.setGone(getLoadingViewId(),visible);
    }



    private void setLoadEndVisible(BaseViewHolder holder, boolean visible) {
        holder.setGone(getLoadEndViewId(),visible);
    }

    private void setLoadFailVisible(BaseViewHolder holder, boolean visible) {
        // An id of 0 means the subclass has no fail view, so no call is made for it.
        int loadFailViewId = getLoadFailViewId();
        if (loadFailViewId != 0) {
            holder.setGone(loadFailViewId,visible);
        }
    }


    /**
     * 获取加载更多的状态
     */
    public int getLoadMoreStatus() {
        return loadMoreStatus;
    }

    /**
     * 设置加载更多的状态
     */
    public void setLoadMoreStatus(int status) {
        this.loadMoreStatus = status;
    }

    public void convert(BaseViewHolder holder) {
        // Status 1 passes false for all three views, and any code other than 1 to 4 changes
        // nothing on the holder.
        switch (loadMoreStatus) {
            case 1:
                setLoadingVisible(holder, false);
                setLoadEndVisible(holder, false);
                setLoadFailVisible(holder, false);
                break;
            case 2: // 加载中
                setLoadingVisible(holder, true);
                setLoadEndVisible(holder, false);
                setLoadFailVisible(holder, false);
                break;
            case 3: // 已结束
                setLoadingVisible(holder, false);
                setLoadEndVisible(holder, true);
                setLoadFailVisible(holder, false);
                break;
            case 4: // 加载失败
                setLoadingVisible(holder, false);
                setLoadEndVisible(holder, false);
                setLoadFailVisible(holder, true);
                break;
            default:
                break;
        }
    }

    /**
     * @param endGone 是否隐藏底部加载为结束的View
     */
    public final void setLoadEndGone(boolean endGone) {
        loadEndGone = endGone;
    }
    public final boolean isLoadEndGone() {
        // True when there is no end view (id 0) or when setLoadEndGone(true) was called.
        return getLoadEndViewId() == 0 || loadEndGone;
    }


}
