package com.qiniu.droid.rtc;

/**
 * A user of the room: its id and the data it joined with.
 */
public class QNRTCUser {

    private String userId;
    private String userData;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }
}
