/*
 * Mutable pair of two strings with plain getters and setters; nothing here checks, trims or
 * transforms either value.
 */
package com.fenrorio.cloudcourse.webrtc.entity;

/**
 * @Description: 保存的手机号(key)和密码(value)
 */
public class KeyValueBean {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
