/*
 * Carries the app version-check response: the remote version string, record metadata and a list of
 * download links with sizes. Calling compareVersion with the installed version turns both dotted
 * strings into one comparable number and stores in needUpgrade whether the remote one is newer;
 * isNeedUpgrade reads that flag afterwards. Until compareVersion runs the flag is false unless
 * setNeedUpgrade changed it.
 */
package com.fenrorio.cloudcourse.webrtc.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用版本检查接口返回实体
 */

public class VersionBean {

    private String id;
    private String type;
    private String version;//版本号
    private String add_time;
    private String fileIds;
    /**
     * Starts as an empty list, so getUrl returns null only if setUrl was given null.
     */
    private List<UrlBean> url = new ArrayList<>();

    private boolean needUpgrade = false;//根据当前版本和远程下发版本进行比较

    /**
     * One download link with its file size, both kept as text.
     */
    public static class UrlBean {

        private String url;
        private String filesize;

        public String getFilesize() {
            return filesize;
        }

        public String getUrl() {
            return url;
        }

        public void setFilesize(String filesize) {
            this.filesize = filesize;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Returns true only when the server version encodes to a larger number than the local one.
     * Each string is split on dots; more than three parts, or a string of only dots (which splits
     * to nothing), gives false. Parts map to major*1000000 + minor*1000 + patch, so server 2.1.5
     * becomes 2001005 and local 2.1 becomes 2001000, giving true. A part of 1000 or more carries
     * into the next place, and a non-numeric part throws NumberFormatException out to the caller.
     */
    private boolean compareVersion(String localVersion,String serverVersion) {
        boolean result = false;
        String[] serverVersionArray = serverVersion.split("\\.");
        String[] localVersionArray = localVersion.split("\\.");
        if (serverVersionArray.length == 0 || serverVersionArray.length > 3) {
            return result;
        }
        if (localVersionArray.length == 0 || localVersionArray.length > 3) {
            return result;
        }

        //将远程版本号转换为可以比较的int
        int serverVerInt = 0;
        // Missing trailing parts count as zero, so 3 and 3.0.0 both encode to 3000000.
        switch (serverVersionArray.length) {
            case 1:
                serverVerInt = Integer.parseInt(serverVersionArray[0]) * 1000000;
                break;
            case 2:
                serverVerInt = Integer.parseInt(serverVersionArray[0]) * 1000000 + Integer.parseInt(serverVersionArray[1]) * 1000;
                break;
            case 3:
                serverVerInt = Integer.parseInt(serverVersionArray[0]) * 1000000 + Integer.parseInt(serverVersionArray[1]) * 1000 + Integer.parseInt(serverVersionArray[2]);
                break;
            default:
                break;
        }
        //将本地版本号转换为可以比较的int
        int localVerInt = 0;
        switch (localVersionArray.length) {
            case 1:
                localVerInt = Integer.parseInt(localVersionArray[0]) * 1000000;
                break;
            case 2:
                localVerInt = Integer.parseInt(localVersionArray[0]) * 1000000 + Integer.parseInt(localVersionArray[1]) * 1000;
                break;
            case 3:
                localVerInt = Integer.parseInt(localVersionArray[0]) * 1000000 + Integer.parseInt(localVersionArray[1]) * 1000 + Integer.parseInt(localVersionArray[2]);
                break;
            default:
                break;
        }

        //比较
        if (serverVerInt > localVerInt) {
            result = true;
        }

        this.needUpgrade = result;
        return result;
    }

    /**
     * 比较本地版本，符合条件则标记需要更新为true
     * @param localVersion 本地版本号
     */
    public boolean compareVersion(String localVersion){
        boolean result = false;
        if(this.version != null && !"".equals(this.version)&& localVersion != null && !"".equals(localVersion)){
            result = compareVersion(localVersion,this.version);
        }else{
            result = false;
        }

        this.needUpgrade = result;
        return result;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getFileIds() {
        return fileIds;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public List<UrlBean> getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isNeedUpgrade() {
        return needUpgrade;
    }

    public void setAdd_time(String add_time) {
        this.add_time = add_time;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNeedUpgrade(boolean needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(List<UrlBean> url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
