package com.qiniu.droid.rtn.sdp;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDP text standing for the server's side of a transport, in the shape the peer connections
 * exchange: session lines, then per media section its m-line, mid, the server's ICE parameters and
 * candidates, the direction and one msid line per track the server sends.
 * The server's JSON may carry "ice": {"ufrag", "pwd"} and "candidates": ["candidate:..."]; parts
 * it leaves out keep their earlier values.
 */
abstract class RemoteSdp {

    private final String user;
    private final long sessionId = new Random().nextLong() & Long.MAX_VALUE;
    private String iceUfrag;
    private String icePwd;
    private final List<String> candidates = new ArrayList<>();

    RemoteSdp(String user) {
        this.user = user;
    }

    final void setIce(String json) {
        try {
            JSONObject response = new JSONObject(json);
            JSONObject ice = response.optJSONObject("ice");
            if (ice != null) {
                iceUfrag = ice.optString("ufrag");
                icePwd = ice.optString("pwd");
            }
            JSONArray list = response.optJSONArray("candidates");
            if (list != null) {
                candidates.clear();
                for (int i = 0; i < list.length(); i++) {
                    candidates.add(list.getString(i));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    final void clear() {
        iceUfrag = null;
        icePwd = null;
        candidates.clear();
    }

    final StringBuilder header() {
        return new StringBuilder("v=0\r\n")
                .append("o=").append(user).append(' ').append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\n");
    }

    final void appendMedia(StringBuilder sdp, String mLine, String mid, String direction, String streamId,
            List<String> trackIds) {
        sdp.append(mLine).append("\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
        if (iceUfrag != null) {
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
        }
        for (String candidate : candidates) {
            sdp.append("a=").append(candidate).append("\r\n");
        }
        sdp.append("a=").append(direction).append("\r\n");
        for (String trackId : trackIds) {
            sdp.append("a=msid:").append(streamId).append(' ').append(trackId).append("\r\n");
        }
    }
}
