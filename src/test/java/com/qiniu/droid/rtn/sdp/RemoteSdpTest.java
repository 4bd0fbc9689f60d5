/*
 * Checks the SDP text that PubRemoteSdp and SubRemoteSdp build. The publish answer mirrors each
 * offered section, inserts the server's ICE credentials and candidates after the mid, and flips
 * direction. An ICE restart swaps in new credentials but keeps the first response's candidates.
 * The subscribe offer always has audio as mid 0 and video as mid 1, sends one msid line per track
 * grouped by kind, and marks a section with no tracks inactive.
 */
package com.qiniu.droid.rtn.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class RemoteSdpTest {

    @Test
    public void pubAnswerMirrorsTheOfferWithTheServersIce() {
        // Audio is sendonly with an msid line; video is recvonly, with no msid.
        String offer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendonly\r\na=msid:local a1\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=recvonly\r\n";
        PubRemoteSdp sdp = new PubRemoteSdp(null);
        sdp.setOfferSdp(offer);
        sdp.setPubPcResponse("{\"pcid\":\"p\",\"ice\":{\"ufrag\":\"u1\",\"pwd\":\"w1\"},"
                + "\"candidates\":[\"candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\"]}");
        // In the answer, sendonly becomes recvonly, recvonly becomes inactive, and msid lines are
        // dropped. The origin line is only checked at its start and end, so its session id may
        // differ from the offer's 1.
        SessionDescription answer = sdp.createAnswer();
        assertEquals(SessionDescription.Type.ANSWER, answer.type);
        String ice = "a=ice-ufrag:u1\r\na=ice-pwd:w1\r\na=candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\r\n";
        assertTrue(answer.description, answer.description.startsWith("v=0\r\no=- "));
        assertTrue(answer.description, answer.description.endsWith(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n" + ice + "a=recvonly\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n" + ice + "a=inactive\r\n"));

        // This response carries ice only: ufrag and pwd become u2 and w2, and the candidate from
        // the pub-pc response stays.
        sdp.setRestartResponse("{\"ice\":{\"ufrag\":\"u2\",\"pwd\":\"w2\"}}");
        String restarted = sdp.createAnswerForOffer(offer).description;
        assertTrue(restarted, restarted.contains("a=ice-ufrag:u2\r\na=ice-pwd:w2\r\na=candidate:1 1 udp"));
    }

    @Test
    public void subOfferSendsTheSubscribedTracksByKind() {
        // The first argument appears in the o= line and the second as the msid stream id.
        SubRemoteSdp sdp = new SubRemoteSdp("u1", "recv-1");
        // Tracks are grouped by kind in the order given: t2 goes to audio, and t1 then t3 go to
        // video.
        SessionDescription offer = sdp.createOffer("{\"tracks\":[{\"trackid\":\"t1\",\"kind\":\"video\"},"
                + "{\"trackid\":\"t2\",\"kind\":\"audio\"},{\"trackid\":\"t3\",\"kind\":\"video\"}]}");
        assertEquals(SessionDescription.Type.OFFER, offer.type);
        assertTrue(offer.description, offer.description.startsWith("v=0\r\no=u1 "));
        assertTrue(offer.description, offer.description.endsWith(
                "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendonly\r\na=msid:recv-1 t2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendonly\r\na=msid:recv-1 t1\r\na=msid:recv-1 t3\r\n"));

        // With no tracks both sections are inactive and carry no msid lines.
        String empty = sdp.createOffer("{\"tracks\":[]}").description;
        assertTrue(empty, empty.endsWith("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=inactive\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=inactive\r\n"));
    }
}
