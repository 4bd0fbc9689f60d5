package com.qiniu.droid.rtc.core;

/**
 * An error code with its message; code 0 means success.
 */
public class RtcError {
    private final int code;
    private final String message;

    public RtcError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
