/*
 * Hosts the chat tabs and owns the chat room's socket connection. onViewCreated builds a pager
 * whose child fragments are the message list and the member list, obtains a ChatRoomViewModel
 * scoped to this fragment, then opens the socket. On connect it sends an intoRoom message carrying
 * the signed-in user and the course's room id. Each incoming message is routed by its action
 * field, logged, decoded with Gson on the UI thread and posted to the model the children observe.
 * A loading overlay shows while connecting or reconnecting, and onDestroy closes the socket.
 */
package com.fenrorio.cloudcourse.webrtc.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.api.ApiClient;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;
import com.fenrorio.cloudcourse.webrtc.entity.websocket.BaseSocketBean;
import com.fenrorio.cloudcourse.webrtc.entity.websocket.IntoRoomSendBean;
import com.fenrorio.cloudcourse.webrtc.entity.websocket.PushInitMsgBean;
import com.fenrorio.cloudcourse.webrtc.entity.websocket.PushMsgBean;
import com.fenrorio.cloudcourse.webrtc.socket.WebSocketCallback;
import com.fenrorio.cloudcourse.webrtc.socket.WebSocketManager;
import com.fenrorio.cloudcourse.webrtc.vm.ChatRoomViewModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatRootFragment extends Fragment {

    private CourseBean course;
    private ViewPager viewPager;
    private List<Fragment> fragments;
    private TabLayout tabLayout;
    private String[] tabNames;
    private RelativeLayout loadingLayout;
    private TextView loadingInfo;
    private ChatRoomViewModel roomViewModel;
    private Gson gson;

    public static ChatRootFragment newInstance(CourseBean course) {

        Bundle args = new Bundle();
        ChatRootFragment fragment = new ChatRootFragment();
        args.putSerializable("course", course);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first: it sets course, which onConnected reads for the room id, and
        // roomViewModel, which the message handlers post to.
        initViews(view);
        connectChatRoom();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance from getInstance(), the same one connectChatRoom opened. This runs
        // in onDestroy, not when only the view is destroyed.
        WebSocketManager.getInstance().close();
    }

    private void initViews(View view) {
        if (getArguments() != null) {
            course = (CourseBean) getArguments().getSerializable("course");
        }
        loadingLayout = view.findViewById(R.id.connect_chat_loading_rl);
        loadingInfo = view.findViewById(R.id.loading_info_tv);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);
        fragments = new ArrayList<>();
        // Both children receive the same course, and list position fixes their tab: index 0 is the
        // message list, index 1 the member list.
        fragments.add(ChatListFragment.newInstance(course));
        fragments.add(ChatMembersFragment.newInstance(course));
        tabNames = getResources().getStringArray(R.array.chat_tab_names);
        // getChildFragmentManager nests the pages under this fragment, so their
        // getParentFragment() returns it and their ViewModelProviders lookups reach the models
        // scoped here. getPageTitle indexes tabNames by position, so the string array needs at
        // least as many entries as there are fragments, two here.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabNames[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        // Scoped to this fragment, so it outlives view recreation and is the same instance the
        // children fetch through their parent.
        roomViewModel = ViewModelProviders.of(this).get(ChatRoomViewModel.class);
    }

    private void connectChatRoom() {
        showLoadingInfo("正在连接到聊天室...");
        WebSocketManager.getInstance().open("wss://live.example/chatroom/chat", new WebSocketCallback() {
            @Override
            public void onConnected() {
                hideLoadingOnUiThread();
                // The payload copies avatar, nickname and user id from AppUtils.userInfo, with the
                // id turned into a string by concatenation (42 becomes "42"); ApiClient derives
                // the room id from course.
                IntoRoomSendBean intoRoomSendBean = new IntoRoomSendBean();
                intoRoomSendBean.setAvatar(AppUtils.userInfo.getAvatar());
                intoRoomSendBean.setNickname(AppUtils.userInfo.getNickname());
                intoRoomSendBean.setUserId("" + AppUtils.userInfo.getUser_id());
                intoRoomSendBean.setRoomId(ApiClient.getInstance().toCourseId(course));

                BaseSocketBean<IntoRoomSendBean> baseSocketBean = new BaseSocketBean<>();
                baseSocketBean.setAction("intoRoom");
                baseSocketBean.setData(intoRoomSendBean);
                // The JSON has action intoRoom with the payload under data, the same action and
                // data shape that incoming pushes use.
                String json = new Gson().toJson(baseSocketBean);
                Log.e("chat", json);
                WebSocketManager.getInstance().sendMessage(json);
            }

            @Override
            public void onMessage(String message) {
                try {
                    if (!TextUtils.isEmpty(message)) {
                        // The message is parsed twice: here only to read action, then again by
                        // Gson into the typed bean for that action. A message with no action or an
                        // action not in the switch is ignored, and one that is not JSON is dropped
                        // through the caught exception.
                        JSONObject jsonObject = new JSONObject(message);
                        String action = jsonObject.optString("action");
                        if (!TextUtils.isEmpty(action)) {
                            switch (action) {
                                case "pushUserLogout"://当有一个用户退出时
                                    onUserLogout(message);
                                    break;
                                case "pushMessage"://当有新的聊天消息时
                                    onChatMessage(message);
                                    break;
                                case "pushUserLogin"://当有一个新的用户进入时
                                    onUserLogin(message);
                                    break;
                                case "pushUserList"://展示成员列表
                                    onUserListPushed(message);
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectFailed() {
                // The overlay is shown again here and hidden only from onConnected, so it stays visible
                // until the next successful open.
                showLoadingInfo("聊天室断开连接，正在重连...");
            }

            @Override
            public void onClosed() {

            }
        });
    }

    private void showLoadingInfo(String info) {
        // When getActivity() is null the update is skipped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateLoadingInfo(info));
        }
    }

    /**
     * Sets the text and makes the overlay visible if it is not, so the same call serves the first
     * connect and every reconnect.
     */
    private void updateLoadingInfo(String info) {
        if (loadingInfo != null) {
            loadingInfo.setText(info);
        }
        if (loadingLayout != null && loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingOnUiThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::hideLoading);
        }
    }

    private void hideLoading() {
        if (loadingLayout != null && loadingLayout.getVisibility() != View.GONE) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each apply method decodes the whole message, not just its data, because the beans mirror the
     * full action and data object.
     */
    private void applyUserList(String message) {
        if (roomViewModel != null) {
            PushInitMsgBean pushInitMsgBean = getGson().fromJson(message, PushInitMsgBean.class);
            roomViewModel.postInitMsg(pushInitMsgBean);
        }
    }

    private void applyUserLogin(String message) {
        if (roomViewModel != null) {
            PushMsgBean pushMsgBean = getGson().fromJson(message, PushMsgBean.class);
            roomViewModel.postUserMsg(pushMsgBean);
        }
    }

    private void applyChatMessage(String message) {
        if (roomViewModel != null) {
            PushMsgBean pushMsgBean = getGson().fromJson(message, PushMsgBean.class);
            roomViewModel.postMsg(pushMsgBean);
        }
    }

    /**
     * Logout pushes go to the notify stream, which ChatListFragment handles as a member leaving.
     */
    private void applyUserLogout(String message) {
        if (roomViewModel != null) {
            PushMsgBean pushMsgBean = getGson().fromJson(message, PushMsgBean.class);
            roomViewModel.postNotifyMsg(pushMsgBean);
        }
    }

    private void onUserListPushed(String message) {
        // Logged before posting, so every push of this kind reaches the log even when getActivity() is null
        // and the push is dropped.
        Log.e("chat", "显示成员列表：" + message);
        // Each handler moves to the UI thread before decoding, so the Gson decode and the model
        // post both run on the main thread; runOnUiThread runs at once when already on that
        // thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> applyUserList(message));
        }
    }

    private void onUserLogin(String message) {
        Log.e("chat", "新用户进入：" + message);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> applyUserLogin(message));
        }
    }

    private void onChatMessage(String message) {
        Log.e("chat", "接收到聊天消息：" + message);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> applyChatMessage(message));
        }
    }

    private void onUserLogout(String message) {
        Log.e("chat", "有一个用户登出：" + message);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> applyUserLogout(message));
        }
    }

    /**
     * A single Gson is created on first use and reused for all incoming decoding; onConnected builds
     * its own.
     */
    private Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
