package com.qiniu.droid.rtn.sdp;

import java.util.Collections;

import org.webrtc.SessionDescription;

/**
 * The server's answers on the pub-pc. The server only receives there: each section of the local
 * offer is answered in the same order with the same m-line and mid, recvonly where the offer
 * sends and inactive where it does not, with the ICE parameters of the pubpc or pubpc-restart
 * response.
 */
public class PubRemoteSdp extends RemoteSdp {

    private String offerSdp;

    public PubRemoteSdp(String offerSdp) {
        super("-");
        this.offerSdp = offerSdp;
    }

    public void reset() {
        offerSdp = null;
        clear();
    }

    public void setOfferSdp(String offerSdp) {
        this.offerSdp = offerSdp;
    }

    public void setPubPcResponse(String json) {
        setIce(json);
    }

    public void setRestartResponse(String json) {
        setIce(json);
    }

    public SessionDescription createAnswerForOffer(String offerSdp) {
        setOfferSdp(offerSdp);
        return createAnswer();
    }

    public SessionDescription createAnswer() {
        StringBuilder sdp = header();
        String mLine = null;
        String mid = null;
        boolean sends = false;
        for (String line : offerSdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (mLine != null) {
                    appendMedia(sdp, mLine, mid, sends ? "recvonly" : "inactive", null, Collections.<String>emptyList());
                }
                mLine = line;
                mid = null;
                sends = true; // sendrecv unless the section says otherwise
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring("a=mid:".length());
            } else if (line.equals("a=recvonly") || line.equals("a=inactive")) {
                sends = false;
            }
        }
        if (mLine != null) {
            appendMedia(sdp, mLine, mid, sends ? "recvonly" : "inactive", null, Collections.<String>emptyList());
        }
        return new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
    }
}
