/*
 * Holds the userList array of a pushUserList payload; getUserList hands back the stored list
 * itself, which ChatListFragment then edits in place.
 */
package com.fenrorio.cloudcourse.webrtc.entity.websocket;

import java.util.List;

public  class UserListBean {
    private List<ChatRoomMsgUserBean> userList;

    public List<ChatRoomMsgUserBean> getUserList() {
        return userList;
    }

    public void setUserList(List<ChatRoomMsgUserBean> userList) {
        this.userList = userList;
    }

}
