/*
 * Shows the member list held in ChatUsersViewModel, which is shared through the parent fragment.
 * The view observes the members LiveData and also renders any value it already holds when created.
 * Each list is copied, mapped to ChatMembersItemBean rows on the io scheduler and submitted to
 * ChatMembersAdapter on the main thread. Subscriptions collect in a CompositeDisposable that is
 * cleared in onDestroy.
 */
package com.fenrorio.cloudcourse.webrtc.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.adapter.ChatMembersAdapter;
import com.fenrorio.cloudcourse.webrtc.entity.ChatMembersItemBean;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;
import com.fenrorio.cloudcourse.webrtc.entity.websocket.ChatRoomMsgUserBean;
import com.fenrorio.cloudcourse.webrtc.utils.ChatRoomUsersDiffCallback;
import com.fenrorio.cloudcourse.webrtc.vm.ChatUsersViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ChatMembersFragment extends Fragment {
    private CourseBean course;
    private RecyclerView recyclerView;
    private ChatUsersViewModel usersViewModel;
    private ChatMembersAdapter membersAdapter;
    private CompositeDisposable disposables = new CompositeDisposable();

    public static ChatMembersFragment newInstance(CourseBean course) {
        Bundle args = new Bundle();
        args.putSerializable("course", course);
        ChatMembersFragment fragment = new ChatMembersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_members, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Renders a value the LiveData already holds; the observer added in initViews also
        // delivers the current value once the view lifecycle starts.
        loadCurrentMembers();
    }

    @Override
    public void onDestroy() {
        // clear disposes pending mappings so no result is submitted after destruction, and it
        // leaves the container usable.
        super.onDestroy();
        if (disposables != null) {
            disposables.clear();
        }
    }

    private void loadCurrentMembers() {
        // Runs only when initViews found a parent fragment and the members value is non-null.
        if (usersViewModel != null&&usersViewModel.getMembers().getValue()!=null) {
            loadMembers((usersViewModel.getMembers().getValue()));
        }
    }

    private void initViews(View view) {
        if (getArguments() != null) {
            course = (CourseBean) getArguments().getSerializable("course");
        }
        recyclerView = view.findViewById(R.id.recycler_view);
        membersAdapter = new ChatMembersAdapter(new ChatRoomUsersDiffCallback());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(membersAdapter);
        if (getParentFragment() != null) {
            usersViewModel = ViewModelProviders.of(getParentFragment()).get(ChatUsersViewModel.class);
            usersViewModel.getMembers().observe(getViewLifecycleOwner(), this::onMembersChanged);
        }
    }

    private void onMembersChanged(List<ChatRoomMsgUserBean> members) {
        if (members != null) {
            loadMembers(members);
        }
    }

    /**
     * The list is copied before moving to the io thread because ChatListFragment publishes the
     * same list object it keeps editing on the main thread; the mapping then loops over a
     * snapshot. Results are observed on the main thread for submitList, and errors are only
     * logged.
     */
    private void loadMembers(List<ChatRoomMsgUserBean> members) {
        if (disposables != null) {
            disposables.add(createMembersObservable(new ArrayList<>(members))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<ChatMembersItemBean>>() {
                    @Override
                    public void onNext(List<ChatMembersItemBean> list) {
                        if (membersAdapter != null) {
                            membersAdapter.submitList(list);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("chat",e.getMessage());

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
        }
    }

    /**
     * Builds one row per member that is non-null with a non-empty userId. A userId equal to the
     * course's ltuid as a string gets type 2, any other gets 3: with ltuid 5, members "5" and "9"
     * give types 2 and 3. With no course it returns null, which fromCallable signals as an error,
     * so onNext is not called and the adapter keeps its previous list.
     */
    private synchronized List<ChatMembersItemBean> convertToItems(List<ChatRoomMsgUserBean> members) {
        if (course != null) {
            List<ChatMembersItemBean> items = new ArrayList<>();
            for (int i = 0; i < members.size(); i++) {
                ChatRoomMsgUserBean member = members.get(i);
                if (member != null && !TextUtils.isEmpty(member.getUserId())) {
                    ChatMembersItemBean chatMembersItemBean = new ChatMembersItemBean();
                    chatMembersItemBean.setMemberName(member.getNickname());
                    chatMembersItemBean.setMemberUserId(member.getUserId());
                    chatMembersItemBean.setType(member.getUserId().equals("" + course.getLtuid()) ? 2 : 3);
                    items.add(chatMembersItemBean);
                }
            }
            return items;
        }
        return null;
    }

    /**
     * fromCallable defers the mapping until subscription, so it runs on the io scheduler chosen in
     * loadMembers.
     */
    private Observable<List<ChatMembersItemBean>> createMembersObservable(List<ChatRoomMsgUserBean> members) {
        return Observable.fromCallable(() -> mapMembers(members));
    }

    private List mapMembers(List<ChatRoomMsgUserBean> members) {
        return convertToItems(members);
    }
}
