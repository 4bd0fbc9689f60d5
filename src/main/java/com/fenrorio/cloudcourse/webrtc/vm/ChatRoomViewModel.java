/*
 * Holds four separate LiveData channels for the chat room: the initial push, general messages,
 * user messages and notifications. Code sharing this ViewModel posts pushes into them and observes
 * them. Each post replaces the channel's last value, and observers see only the latest one.
 */
package com.fenrorio.cloudcourse.webrtc.vm;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.fenrorio.cloudcourse.webrtc.entity.websocket.PushInitMsgBean;
import com.fenrorio.cloudcourse.webrtc.entity.websocket.PushMsgBean;

/**
 * desc: 作用与整个聊天室生命周期的ViewModel
 */
public class ChatRoomViewModel extends ViewModel {

    private MutableLiveData<PushInitMsgBean> initMsgLiveData = new MutableLiveData<>();

    private MutableLiveData<PushMsgBean> msgLiveData = new MutableLiveData<>();

    private MutableLiveData<PushMsgBean> userMsgLiveData = new MutableLiveData<>();

    private MutableLiveData<PushMsgBean> notifyLiveData = new MutableLiveData<>();

    public void postInitMsg(PushInitMsgBean msg){
        // setValue must run on the main thread, and a call from a background thread throws.
        initMsgLiveData.setValue(msg);
    }

    public void postMsg(PushMsgBean msg){
        msgLiveData.setValue(msg);
    }

    /**
     * Getters return LiveData, so observers cannot post through them.
     */
    public LiveData<PushInitMsgBean> getInitMsg(){
        return initMsgLiveData;
    }

    public void postUserMsg(PushMsgBean msg){
        userMsgLiveData.setValue(msg);
    }

    public LiveData<PushMsgBean> getMsg(){
        return msgLiveData;
    }

    public void postNotifyMsg(PushMsgBean msg){
        notifyLiveData.setValue(msg);
    }

    public LiveData<PushMsgBean> getUserMsg(){
        return userMsgLiveData;
    }

    public LiveData<PushMsgBean> getNotifyMsg(){
        return notifyLiveData;
    }

}
