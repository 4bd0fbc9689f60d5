/*
 * RecyclerView adapter listing chat room members by name. A new list is passed through submitList
 * to an AsyncListDiffer, which compares it with the current list using the caller's
 * ChatRoomUsersDiffCallback and notifies this adapter of the changes. Item count and binding both
 * read the differ's current list. Each row's background is chosen from the member type.
 */
package com.fenrorio.cloudcourse.webrtc.adapter;

import android.support.annotation.NonNull;
import android.support.v7.recyclerview.extensions.AsyncListDiffer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.entity.ChatMembersItemBean;
import com.fenrorio.cloudcourse.webrtc.utils.ChatRoomUsersDiffCallback;

import java.util.List;

public class ChatMembersAdapter extends RecyclerView.Adapter {
    private AsyncListDiffer<ChatMembersItemBean> differ;

    public ChatMembersAdapter(ChatRoomUsersDiffCallback diffCallback) {
        // Passing this adapter lets the differ dispatch insert, remove and change notifications to
        // it directly.
        differ = new AsyncListDiffer<ChatMembersItemBean>(this, diffCallback);
    }

    public ChatMemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_members, parent, false);
        return new ChatMemberViewHolder(view);

    }


    public void bindMemberViewHolder(ChatMemberViewHolder holder, int position) {
        // Binds only when position lies in 0 to size-1 of the current list, for example 0 to 4 for
        // five members. Null entries leave the holder unbound.
        if (differ != null && position >= 0 && position <= differ.getCurrentList().size() - 1) {
            if (differ.getCurrentList().get(position) != null) {
                holder.bindMember(differ.getCurrentList().get(position));
            }

        }

    }

    @Override
    public int getItemCount() {
        return differ == null ? 0 : differ.getCurrentList().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever creates ChatMemberViewHolder
        // instances.
        bindMemberViewHolder((ChatMemberViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createMemberViewHolder(viewGroup, viewType);
    }

    /**
     * The differ compares the given list against the one it currently holds. Resubmitting the same
     * list instance produces no update.
     */
    public void submitList(List<ChatMembersItemBean> list) {
        if (differ != null) {
            differ.submitList(list);
        }

    }

    static class ChatMemberViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        public ChatMemberViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.chat_member_name_tv);
        }

        public void bindMember(ChatMembersItemBean member) {

            if (nameView != null) {
                nameView.setText(member.getMemberName());
                // Type 2 gets the teacher background; every other type gets the ordinary one.
                nameView.setBackgroundResource((member.getType() == 2) ? R.drawable.item_message_teacher_bg : R.drawable.item_message_other_bg);
            }
        }
    }


}
