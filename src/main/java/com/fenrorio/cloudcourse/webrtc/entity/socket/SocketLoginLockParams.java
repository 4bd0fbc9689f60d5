/*
 * Holds one mutable string, loginCloudCourse, behind a plain getter and setter, and it starts as
 * null.
 */
package com.fenrorio.cloudcourse.webrtc.entity.socket;

public class SocketLoginLockParams {
    private String loginCloudCourse;


    public String getLoginCloudCourse() {
        return loginCloudCourse;
    }

    public void setLoginCloudCourse(String loginCloudCourse) {
        this.loginCloudCourse = loginCloudCourse;
    }
}
