/*
 * A newly built instance already holds action heartBeat and a nested DataBean whose ok is set to
 * ok, so it matches the shape in its comment without any setter call; getData returns null only
 * after setData(null).
 */
package com.fenrorio.cloudcourse.webrtc.entity.websocket;

public class HeartBeatBean {

    /**
     * action : heartBeat
     * data : {"ok":"ok"}
     */

    private String action="heartBeat";
    private DataBean data=new DataBean();

    public String getAction() {
        return action;
    }

    public DataBean getData() {
        return data;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * ok : ok
         */

        private String ok="ok";

        public String getOk() {
            return ok;
        }

        public void setOk(String ok) {
            this.ok = ok;
        }
    }
}
