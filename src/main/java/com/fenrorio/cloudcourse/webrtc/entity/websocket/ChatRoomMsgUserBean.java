package com.fenrorio.cloudcourse.webrtc.entity.websocket;

import android.text.TextUtils;

/**
 * 聊天室用户 (pushUserList / pushUserLogin / pushUserLogout), message 只在 pushMessage 中
 */
public class ChatRoomMsgUserBean {

    /**
     * userId : 2
     * nickname : 用户名
     * avatar : 头像
     * message : 聊天内容
     */

    private String userId;
    private String nickname;
    private String avatar;
    private String message;

    /**
     * Users are equal only when they share the same non-empty user id, like ChatMembersItemBean.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ChatRoomMsgUserBean) {
            ChatRoomMsgUserBean user = (ChatRoomMsgUserBean) obj;
            return !TextUtils.isEmpty(user.userId) && user.userId.equals(this.userId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return userId == null ? 0 : userId.hashCode();
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getMessage() {
        return message;
    }
}
