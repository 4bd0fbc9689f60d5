/*
 * Generic outbound envelope: an action name plus a payload of any type T, written only through
 * setters.
 */
package com.fenrorio.cloudcourse.webrtc.entity.websocket;

/**
 * 发送到聊天室的消息: {"action":"intoRoom","data":{...}}
 */
public class BaseSocketBean<T> {
    private String action;
    private T data;

    public void setAction(String action) {
        this.action = action;
    }

    public void setData(T data) {
        this.data = data;
    }
}
