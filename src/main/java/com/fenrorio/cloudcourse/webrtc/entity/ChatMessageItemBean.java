/*
 * Carries one chat line for the chat screen: its text, the sender's name and id, and a type tag
 * meant to be one of the three constants at the bottom.
 */
package com.fenrorio.cloudcourse.webrtc.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: 聊天界面聊天数据
 */
public class ChatMessageItemBean {
    /**
     * The MessageType marker only documents that this should be SYSTEM_TYPE, TEACHER_TYPE or
     * OTHER_TYPE; the setter takes any int and nothing checks it.
     */
    private @MessageType
    int type;

    private String sendMsgUserName;

    private String sendMsgUserId;

    private String msg;


    public String getMsg() {
        return msg;
    }

    public String getSendMsgUserId() {
        return sendMsgUserId;
    }

    public String getSendMsgUserName() {
        return sendMsgUserName;
    }

    public int getType() {
        return type;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setSendMsgUserId(String sendMsgUserId) {
        this.sendMsgUserId = sendMsgUserId;
    }

    public void setSendMsgUserName(String sendMsgUserName) {
        this.sendMsgUserName = sendMsgUserName;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Source-retained, so the annotation is gone at runtime and cannot reject values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.PARAMETER, ElementType.FIELD,
            ElementType.METHOD})
    public @interface MessageType {}
    public final static int SYSTEM_TYPE = 1;//系统消息
    public final static int TEACHER_TYPE = 2;//老师的消息
    public final static int OTHER_TYPE = 3;//其他人的消息

}
