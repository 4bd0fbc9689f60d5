/*
 * Holds the room member list as LiveData, and the getter returns the mutable type, so the same
 * reference serves both for setting and observing the list.
 */
package com.fenrorio.cloudcourse.webrtc.vm;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.fenrorio.cloudcourse.webrtc.entity.websocket.ChatRoomMsgUserBean;

import java.util.List;

public class ChatUsersViewModel extends ViewModel {

    private MutableLiveData<List<ChatRoomMsgUserBean>> membersLiveData = new MutableLiveData<>();

    public MutableLiveData<List<ChatRoomMsgUserBean>> getMembers(){
        return membersLiveData;
    }

}
