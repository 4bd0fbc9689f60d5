/*
 * One shape serves login, logout and chat pushes: ChatRootFragment decodes all three into it with
 * Gson, so only the action field tells them apart.
 */
package com.fenrorio.cloudcourse.webrtc.entity.websocket;

/**
 *
 * 当有一个用户登录、退出  或者  有新的聊天消息 data
 */
public class PushMsgBean {


    /**
     * action : pushUserLogin
     * data : {"userId":"4","nickname":"用户名","avatar":"头像"}
     */

    private String action;
    private ChatRoomMsgUserBean data;

    public String getAction() {
        return action;
    }

    public ChatRoomMsgUserBean getData() {
        return data;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setData(ChatRoomMsgUserBean data) {
        this.data = data;
    }


}
