package com.qiniu.droid.rtn.sdp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * The server's offers on the sub-pc: an audio section (mid 0) and a video section (mid 1), each
 * sendonly with one msid line (receive stream id, track id) per subscribed track of its kind, or
 * inactive when it has none, with the ICE parameters of the subpc or subpc-restart response.
 */
public class SubRemoteSdp extends RemoteSdp {

    private final String recvStreamId;

    public SubRemoteSdp(String uid, String recvStreamId) {
        super(uid);
        this.recvStreamId = recvStreamId;
    }

    public void setInfo(String json) {
        setIce(json);
    }

    public void setIceParams(String json) {
        setIce(json);
    }

    public void release() {
        clear();
    }

    /**
     * @param tracksJson {"tracks": [{"trackid", "kind": "audio"|"video"}]}
     */
    public SessionDescription createOffer(String tracksJson) {
        List<String> audio = new ArrayList<>();
        List<String> video = new ArrayList<>();
        try {
            JSONArray tracks = new JSONObject(tracksJson).getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                ("audio".equals(track.optString("kind")) ? audio : video).add(track.getString("trackid"));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        StringBuilder sdp = header();
        appendMedia(sdp, "m=audio 9 UDP/TLS/RTP/SAVPF 111", "0", audio.isEmpty() ? "inactive" : "sendonly",
                recvStreamId, audio);
        appendMedia(sdp, "m=video 9 UDP/TLS/RTP/SAVPF 96", "1", video.isEmpty() ? "inactive" : "sendonly",
                recvStreamId, video);
        return new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
    }
}
