package com.fenrorio.cloudcourse.webrtc.entity.socket;

/**
 * The params of the log socket's login line: device id, hardware and software names.
 */
public class RegisterSocketParams {
    private String uuid;
    private String hw;
    private String sw;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setHw(String hw) {
        this.hw = hw;
    }

    public void setSw(String sw) {
        this.sw = sw;
    }
}
