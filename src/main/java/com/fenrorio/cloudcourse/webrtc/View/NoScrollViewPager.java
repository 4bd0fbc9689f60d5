/*
 * ViewPager whose swiping can be switched off with setNoScroll. While it is off, the pager neither
 * intercepts nor consumes touches, so they pass on to children or the parent. Code can still
 * change pages through setCurrentItem.
 */
package com.fenrorio.cloudcourse.webrtc.View;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {
    private boolean noScroll = false;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false lets the event reach child views instead of starting a page drag.
        return noScroll?false:super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return noScroll?false:super.onTouchEvent(ev);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int item) {
        // The one-argument form always jumps to the page without animation.
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // 可以自己控制是否实现滑动效果
        super.setCurrentItem(item, smoothScroll);
    }
}
