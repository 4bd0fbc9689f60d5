/*
 * Pager adapter that gives its superclass a null FragmentManager, returns null from getItem and
 * reports zero pages.
 */
package com.fenrorio.cloudcourse.webrtc.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

public class ChatFragmentPagerAdapter extends FragmentPagerAdapter {

    protected ChatFragmentPagerAdapter() {
        super(null);
    }

    @Override
    public Fragment getItem(int i) {
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }
}
