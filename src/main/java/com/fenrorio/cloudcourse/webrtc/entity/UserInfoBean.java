/*
 * Read-only view of a user record with no setters or constructor, so only code that writes private
 * fields directly can fill it; until then user_id reads 0 and the strings null.
 */
package com.fenrorio.cloudcourse.webrtc.entity;

/**
 * @Description: 登录/注册返回的用户信息 (data[0].userinfo)
 */
public class UserInfoBean {

    /**
     * user_id : 1
     * nickname : 用户名
     * avatar : 头像
     * token : token
     * groupname : 讲师组
     */

    private int user_id;
    private String nickname;
    private String avatar;
    private String token;
    private String groupname;

    public int getUser_id() {
        return user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getToken() {
        return token;
    }

    public String getGroupname() {
        return groupname;
    }
}
