/*
 * Write-only payload for joining a room: the user's avatar, nickname and id plus the room id, all
 * strings, so numeric ids must be converted before they are set.
 */
package com.fenrorio.cloudcourse.webrtc.entity.websocket;

/**
 * 进入聊天室 data
 */
public class IntoRoomSendBean {

    /**
     * avatar : 头像
     * nickname : 用户名
     * userId : 2
     * roomId : 1
     */

    private String avatar;
    private String nickname;
    private String userId;
    private String roomId;

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
