package com.fenrorio.cloudcourse.webrtc.entity.socket;

/**
 * One line sent to the log socket: {"method":"login"|"heartbeat","id":1,"params":{...},"extra":{}}.
 * Fields left null (extra on a heartbeat) are omitted by Gson.
 */
public class SocketHeartBeatData<T> {
    private String method;
    private int id;
    private T params;
    private SocketExtra extra;

    public void setMethod(String method) {
        this.method = method;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setParams(T params) {
        this.params = params;
    }

    public void setExtra(SocketExtra extra) {
        this.extra = extra;
    }
}
