/*
 * DiffUtil rules for the room member list: rows match by member user id, and matched rows never
 * count as changed.
 */
package com.fenrorio.cloudcourse.webrtc.utils;

import android.support.v7.util.DiffUtil;
import android.text.TextUtils;

import com.fenrorio.cloudcourse.webrtc.entity.ChatMembersItemBean;

/**
 * 用于刷新房间成员列表 Diff算法规则
 */
public class ChatRoomUsersDiffCallback extends DiffUtil.ItemCallback<ChatMembersItemBean> {

    /**
     * A null or empty old id never matches, so that row is removed and reinserted.
     */
    @Override
    public boolean areItemsTheSame(ChatMembersItemBean oldBean, ChatMembersItemBean newBean) {
        //以 memberUserId 作为唯一判断标识
        return !TextUtils.isEmpty(oldBean.getMemberUserId()) && oldBean.getMemberUserId().equals(newBean.getMemberUserId());
    }

    @Override
    public boolean areContentsTheSame(ChatMembersItemBean oldBean, ChatMembersItemBean newBean) {
        //不比较内容
        return true;
    }
}
