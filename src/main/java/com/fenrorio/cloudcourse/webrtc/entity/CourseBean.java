/*
 * Holds one course record as received: content, lecturer, status, the scheduled time as text, and
 * numeric timestamps, plus a client-side availability flag and token. It is Serializable so a
 * whole record can be passed along, and its natural order sorts courses by the parsed subtime,
 * latest first, using DateUtil to turn the text into milliseconds.
 */
package com.fenrorio.cloudcourse.webrtc.entity;

import com.fenrorio.cloudcourse.webrtc.api.DateUtil;

import java.io.Serializable;

public class CourseBean implements Serializable,Comparable<CourseBean> {
    private String content;
    private int createtime;
    private int id;
    private String lecturer;
    private int ltuid;
    /**
     * Declared as Object, so callers must cast whatever value was stored.
     */
    private Object starttime;
    private String status;
    private String subgarden;
    private String submobile;
    private String subteacher;
    //上课的时間和日期
    private String subtime;
    private int updatetime;

    public boolean avalible = false;//是否可用

    public String courseToken = "";



    /**
     * Parses both subtime strings with the pattern yyyy-MM-dd HH:mm:ss, then reverses the usual
     * order: if this course parses to 5000 ms and the other to 3000 ms, it returns -1 and this
     * course sorts first. Equal times return 0.
     */
    @Override
    public int compareTo(CourseBean courseBean) {
        //降序排序，时间大的放前面，时间小的放后面
        long time = DateUtil.stringToMillis(subtime,"yyyy-MM-dd HH:mm:ss");
        long timeOther = DateUtil.stringToMillis(courseBean.subtime,"yyyy-MM-dd HH:mm:ss");
        // Comparing the longs directly avoids narrowing their difference into an int result.
        if (time > timeOther){
            return -1;
        }else if (time == timeOther){
            return 0;
        }else{
            return 1;
        }
    }


    public String getContent() {
        return content;
    }

    public int getCreatetime() {
        return createtime;
    }

    public int getId() {
        return id;
    }

    public String getLecturer() {
        return lecturer;
    }

    public int getLtuid() {
        return ltuid;
    }

    public Object getStarttime() {
        return starttime;
    }

    public String getStatus() {
        return status;
    }

    public String getSubgarden() {
        return subgarden;
    }

    public String getSubmobile() {
        return submobile;
    }

    public String getSubteacher() {
        return subteacher;
    }

    public String getSubtime() {
        return subtime;
    }

    public int getUpdatetime() {
        return updatetime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatetime(int createtime) {
        this.createtime = createtime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLecturer(String lecturer) {
        this.lecturer = lecturer;
    }

    public void setLtuid(int ltuid) {
        this.ltuid = ltuid;
    }

    public void setStarttime(Object starttime) {
        this.starttime = starttime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubgarden(String subgarden) {
        this.subgarden = subgarden;
    }

    public void setSubmobile(String submobile) {
        this.submobile = submobile;
    }

    public void setSubteacher(String subteacher) {
        this.subteacher = subteacher;
    }

    public void setSubtime(String subtime) {
        this.subtime = subtime;
    }

    public void setUpdatetime(int updatetime) {
        this.updatetime = updatetime;
    }
}
