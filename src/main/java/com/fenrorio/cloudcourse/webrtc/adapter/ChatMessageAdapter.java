/*
 * BaseQuickAdapter for chat messages. Each row layout holds three blocks: system, teacher and
 * other. convert hands every row to bindMessage, which shows exactly one block based on the
 * message type and fills that block's text views. The layout passed to the constructor must
 * contain all of these view ids.
 */
package com.fenrorio.cloudcourse.webrtc.adapter;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.entity.ChatMessageItemBean;

import java.util.List;

public class ChatMessageAdapter extends BaseQuickAdapter<ChatMessageItemBean, BaseViewHolder> {
    public ChatMessageAdapter(@LayoutRes int layoutResId, @Nullable List<ChatMessageItemBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ChatMessageItemBean item) {
        bindMessage(helper, item);
    }

    protected void bindMessage(@NonNull BaseViewHolder helper, ChatMessageItemBean msg) {
        int type = msg.getType();
        View systemView = helper.getView(R.id.system_msg_ll);
        View teacherView = helper.getView(R.id.teacher_msg_ll);
        View otherView = helper.getView(R.id.other_msg_ll);

        // All three visibilities are set on every bind because rows are recycled. A row that last
        // showed a teacher message must hide that block when it shows a system one.
        if (type == ChatMessageItemBean.SYSTEM_TYPE) {//显示系统消息
            systemView.setVisibility(View.VISIBLE);
            teacherView.setVisibility(View.GONE);
            otherView.setVisibility(View.GONE);
            // System messages show only the message text, placed in the view named for the user
            // name; no sender name is shown.
            helper.setText(R.id.system_msg_user_name_tv, msg.getMsg());
        } else if (type == ChatMessageItemBean.TEACHER_TYPE) {//老师
            systemView.setVisibility(View.GONE);
            teacherView.setVisibility(View.VISIBLE);
            otherView.setVisibility(View.GONE);
            helper.setText(R.id.teacher_msg_tv, msg.getMsg());
            helper.setText(R.id.teacher_msg_user_name_tv, msg.getSendMsgUserName());
        } else {//其他人
            systemView.setVisibility(View.GONE);
            teacherView.setVisibility(View.GONE);
            otherView.setVisibility(View.VISIBLE);
            helper.setText(R.id.other_msg_tv, msg.getMsg());
            helper.setText(R.id.other_msg_user_name_tv, msg.getSendMsgUserName());
        }


    }


}
