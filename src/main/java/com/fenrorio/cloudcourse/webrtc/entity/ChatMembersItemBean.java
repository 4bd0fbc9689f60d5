/*
 * Holds one chat member's display name, user id and type, with equality and hashing based on the
 * user id alone, so sets and list lookups treat two beans with the same id as one member.
 */
package com.fenrorio.cloudcourse.webrtc.entity;

import android.text.TextUtils;

/**
 * @Description: 聊天界面成员数据
 */
public class ChatMembersItemBean {
    private String memberName;

    private String memberUserId;

    private int type;

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ChatMembersItemBean) {
            ChatMembersItemBean member = (ChatMembersItemBean) obj;
            // An argument whose id is null or empty compares unequal to everything, even to the
            // same instance.
            return !TextUtils.isEmpty(member.memberUserId) && member.memberUserId.equals(this.memberUserId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return memberUserId == null ? 0 : memberUserId.hashCode();
    }

    public String getMemberName() {
        return memberName;
    }

    public String getMemberUserId() {
        return memberUserId;
    }

    public int getType() {
        return type;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setMemberUserId(String memberUserId) {
        this.memberUserId = memberUserId;
    }

    public void setType(int type) {
        this.type = type;
    }
}
