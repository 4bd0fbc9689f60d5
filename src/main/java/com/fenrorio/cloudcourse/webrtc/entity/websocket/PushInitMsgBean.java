/*
 * Pairs an action string with a UserListBean payload, the shape of a message whose data holds a
 * userList array. ChatRootFragment decodes pushUserList messages into it with Gson, and
 * ChatListFragment reads the list from it; both fields start null.
 */
package com.fenrorio.cloudcourse.webrtc.entity.websocket;

/**
 * 展示成员列表 data
 */
public class PushInitMsgBean {


    /**
     * action : pushUserList
     * data : {"userList":[{"userId":"2","nickname":"用户名","avatar":"头像"},{"userId":"3","nickname":"用户名","avatar":"头像"}]}
     */

    private String action;
    private UserListBean data;

    public String getAction() {
        return action;
    }

    public UserListBean getData() {
        return data;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setData(UserListBean data) {
        this.data = data;
    }


}
