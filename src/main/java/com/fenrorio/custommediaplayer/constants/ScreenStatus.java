package com.fenrorio.custommediaplayer.constants;

/**
 * Whether the player fills the whole window or keeps its place in the layout.
 */
public enum ScreenStatus {
    SCREEN_STATUS_NORMAL,
    SCREEN_STATUS_FULL
}
