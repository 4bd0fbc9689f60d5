/*
 * Shows the chat room's message stream and keeps a local member list, both fed by LiveData that
 * the parent fragment posts decoded socket pushes into. initViews attaches four observers on the
 * parent-scoped ChatRoomViewModel: chat messages and joins become rows in ChatMessageAdapter,
 * while the initial list, joins and leaves edit userList. Joins and leaves republish that same
 * list through ChatUsersViewModel, which the members tab observes. LiveData delivers these
 * callbacks on the main thread, so userList is only touched there.
 */
package com.fenrorio.cloudcourse.webrtc.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.adapter.ChatMessageAdapter;
import com.fenrorio.cloudcourse.webrtc.entity.ChatMessageItemBean;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;
import com.fenrorio.cloudcourse.webrtc.entity.websocket.ChatRoomMsgUserBean;
import com.fenrorio.cloudcourse.webrtc.entity.websocket.PushInitMsgBean;
import com.fenrorio.cloudcourse.webrtc.entity.websocket.PushMsgBean;
import com.fenrorio.cloudcourse.webrtc.vm.ChatRoomViewModel;
import com.fenrorio.cloudcourse.webrtc.vm.ChatUsersViewModel;

import java.util.ArrayList;
import java.util.List;

public class ChatListFragment extends Fragment {
    private CourseBean course;
    private RecyclerView recyclerView;
    private ChatMessageAdapter messageAdapter;
    /**
     * Null until the first pushUserList or join arrives; it is handed to ChatUsersViewModel as is,
     * so the members tab receives this very list object.
     */
    private List<ChatRoomMsgUserBean> userList;
    private ChatUsersViewModel usersViewModel;
    private ChatRoomViewModel roomViewModel;


    /**
     * The course travels as a Serializable argument under the key "course", which initViews reads
     * back.
     */
    public static ChatListFragment newInstance(CourseBean course) {
        Bundle args = new Bundle();
        args.putSerializable("course", course);
        ChatListFragment fragment = new ChatListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_chat_list, container, false);
    }




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupListeners();
    }

    private void setupListeners() {

    }

    private void initViews(View view) {
        if (getArguments() != null) {
            course = (CourseBean) getArguments().getSerializable("course");
        }
        recyclerView = view.findViewById(R.id.recycler_view);
        messageAdapter = new ChatMessageAdapter(R.layout.item_chat_message, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(messageAdapter);
        // Without a parent fragment no models are fetched and no observers attach, so no rows are
        // ever added.
        if (getParentFragment() != null) {
            // Both models come from the provider for getParentFragment(), so any fragment that asks with the same
            // owner gets these same instances.
            usersViewModel = ViewModelProviders.of(getParentFragment()).get(ChatUsersViewModel.class);
            roomViewModel = ViewModelProviders.of(getParentFragment()).get(ChatRoomViewModel.class);
            // When hosted by ChatRootFragment, which adds this fragment through its child fragment
            // manager and posts into the same ChatRoomViewModel, these observers receive its
            // pushes; the view lifecycle owner drops them when the view is destroyed, so a rebuilt
            // view does not observe twice.
            roomViewModel.getUserMsg().observe(getViewLifecycleOwner(), this::onUserJoined);
            roomViewModel.getMsg().observe(getViewLifecycleOwner(), this::appendMessage);
            roomViewModel.getInitMsg().observe(getViewLifecycleOwner(), this::updateUserList);
            roomViewModel.getNotifyMsg().observe(getViewLifecycleOwner(), this::onUserLeft);
        }
    }

    /**
     * Replaces userList with the pushed list object rather than merging into it; a null bean or
     * payload leaves the current list alone.
     */
    private void updateUserList(PushInitMsgBean pushInitMsgBean) {
        if (pushInitMsgBean != null && pushInitMsgBean.getData() != null) {
            userList = pushInitMsgBean.getData().getUserList();
        }
    }

    /**
     * List.remove and the later contains and indexOf lookups match the pushed copy to a stored
     * entry through ChatRoomMsgUserBean's equals. The list is republished even when nothing was
     * removed, or when it is still null.
     */
    private void onUserLeft(PushMsgBean pushMsgBean) {
        if (pushMsgBean != null) {
            ChatRoomMsgUserBean user = pushMsgBean.getData();
            if (userList != null) {
                userList.remove(user);
            }
            if (usersViewModel != null) {
                usersViewModel.getMembers().setValue(userList);
            }
        }
    }

    /**
     * Turns a pushMessage payload into a chat row. A sender whose userId equals the course's ltuid
     * as a string (ltuid 12 matches userId "12") gets TEACHER_TYPE, anyone else OTHER_TYPE. The
     * name comes from the matching userList entry; a sender not in the list gets a fixed fallback
     * name for its type. Payloads without a userId, or arriving with no course, are dropped; any
     * exception is printed, not thrown.
     */
    private void appendMessage(PushMsgBean pushMsgBean) {
        try {
            if (messageAdapter != null && pushMsgBean != null && pushMsgBean.getData() != null && !TextUtils.isEmpty(pushMsgBean.getData().getUserId()) && course != null) {
                ChatMessageItemBean chatMessageItemBean = new ChatMessageItemBean();

                String userName;
                if (pushMsgBean.getData().getUserId().equals("" + course.getLtuid())) {
                    chatMessageItemBean.setType(ChatMessageItemBean.TEACHER_TYPE);
                    if (userList != null && userList.contains(pushMsgBean.getData())) {
                        // indexOf returns the stored entry equal to the payload, so the nickname
                        // shown comes from the member list, not from the message.
                        ChatRoomMsgUserBean localUser = userList.get(userList.indexOf(pushMsgBean.getData()));
                        if (localUser != null) {
                            userName = localUser.getNickname();
                        } else {
                            userName = "培训助理";
                        }
                    } else {
                        userName = "培训助理";
                    }
                } else {
                    chatMessageItemBean.setType(ChatMessageItemBean.OTHER_TYPE);
                    if (userList != null && userList.contains(pushMsgBean.getData())) {
                        ChatRoomMsgUserBean localUser = userList.get(userList.indexOf(pushMsgBean.getData()));
                        if (localUser != null) {
                            userName = localUser.getNickname();
                        } else {
                            userName = "游客";
                        }
                    } else {
                        userName = "游客";
                    }
                }
                chatMessageItemBean.setSendMsgUserId(pushMsgBean.getData().getUserId());
                chatMessageItemBean.setMsg(pushMsgBean.getData().getMessage());
                chatMessageItemBean.setSendMsgUserName(userName);
                messageAdapter.addData(chatMessageItemBean);
                if (recyclerView != null) {
                    // Scrolls to the last index, size minus one, so each new row comes into view.
                    recyclerView.scrollToPosition(messageAdapter.getData().size() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a system row whose text is the joiner's nickname, then adds that user to userList if no
     * equal entry exists, creating the list when no pushUserList has arrived yet. The list is then
     * published to ChatUsersViewModel even when it is unchanged.
     */
    private void onUserJoined(PushMsgBean pushMsgBean) {
        try {
            if (messageAdapter != null && pushMsgBean != null && pushMsgBean.getData() != null) {
                ChatMessageItemBean chatMessageItemBean = new ChatMessageItemBean();
                chatMessageItemBean.setMsg(pushMsgBean.getData().getNickname());
                chatMessageItemBean.setSendMsgUserId(pushMsgBean.getData().getUserId());
                chatMessageItemBean.setType(ChatMessageItemBean.SYSTEM_TYPE);
                chatMessageItemBean.setSendMsgUserName("系统");
                messageAdapter.addData(chatMessageItemBean);
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(messageAdapter.getData().size() - 1);
                }

                //更改userList
                if (userList == null) {
                    userList = new ArrayList<>();
                }
                if (!userList.contains(pushMsgBean.getData())) {
                    userList.add(pushMsgBean.getData());
                }
                if (usersViewModel != null) {
                    usersViewModel.getMembers().setValue(userList);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
