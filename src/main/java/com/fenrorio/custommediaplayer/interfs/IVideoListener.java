package com.fenrorio.custommediaplayer.interfs;

import android.widget.ImageView;

import com.fenrorio.custommediaplayer.constants.ScreenStatus;

/**
 * What the player tells its host. All calls arrive on the main thread.
 */
public interface IVideoListener {
    void onError(String msg);

    void onComplete();

    /** The full screen button was pressed; curStatus is the status the player has switched to. */
    void onStartOrExitFullScreenPressed(ScreenStatus curStatus);

    /** The back button of the title bar was pressed; the host decides what back means. */
    void onTitleBackPressed(ScreenStatus curStatus);

    void onToastShow(String msg);

    /** The host loads the cover image of the video into ivCover. */
    void onCoverLoad(ImageView ivCover, String url);
}
