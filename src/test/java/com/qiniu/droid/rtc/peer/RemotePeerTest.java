/*
 * Checks how RemotePeer keeps its consumers, one per track id. addConsumers adds new or newer
 * consumers to the caller's put list and superseded ones to its replaced list. getConsumer looks a
 * consumer up by id, removeConsumers returns the instances it held, and close empties the peer.
 */
package com.qiniu.droid.rtc.peer;

import static com.qiniu.droid.rtc.QNTrackKind.AUDIO;
import static com.qiniu.droid.rtc.QNTrackKind.VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemotePeerTest {

    private final RemotePeer peer = new RemotePeer("u1", "");
    /**
     * Output lists filled by addConsumers; they persist between calls within a test, so put is
     * cleared by hand.
     */
    private final List<StatsListener> put = new ArrayList<>();
    private final List<StatsListener> replaced = new ArrayList<>();

    @Test
    public void addConsumersKeepsOnePerTrackAndReplacesOnNewVersion() {
        StatsListener audio = new StatsListener("a", AUDIO, "u1", "1", false);
        StatsListener video = new StatsListener("v", VIDEO, "u1", "1", false);
        // A consumer for another user (u2) and one with no kind are both left out, so only audio
        // and video reach put.
        peer.addConsumers(Arrays.asList(audio, video, new StatsListener("x", VIDEO, "u2", "1", false),
                new StatsListener("y", null, "u1", "1", false)), put, replaced);
        assertEquals(Arrays.asList(audio, video), put);

        put.clear();
        StatsListener newVideo = new StatsListener("v", VIDEO, "u1", "2", false);
        // Same id and version with muted true: the kept audio instance takes the mute and is not
        // put again. Video with version "2" replaces version "1".
        peer.addConsumers(Arrays.asList(new StatsListener("a", AUDIO, "u1", "1", true), newVideo), put, replaced);
        assertEquals(Collections.singletonList(newVideo), put);
        // Only the superseded video lands in replaced; the first call added nothing to it.
        assertEquals(Collections.singletonList(video), replaced);
        assertSame(audio, peer.getConsumer("a"));
        assertTrue(audio.isMuted());
        assertSame(newVideo, peer.getConsumer("v"));
    }

    @Test
    public void removedAndClosedConsumersLeaveThePeer() {
        StatsListener audio = new StatsListener("a", AUDIO, "u1", "1", false);
        peer.addConsumers(Arrays.asList(audio, new StatsListener("v", VIDEO, "u1", "1", false)), put, replaced);

        // Removal matches by id alone: the unknown "z" is ignored and the held audio instance is
        // returned, not the argument.
        assertEquals(Collections.singletonList(audio), peer.removeConsumers(Arrays.asList(
                new StatsListener("a", null, null, null, false), new StatsListener("z", null, null, null, false))));
        assertNull(peer.getConsumer("a"));
        assertEquals(1, peer.getConsumers().size());
        // Close drops the remaining video consumer.
        peer.close();
        assertTrue(peer.getConsumers().isEmpty());
    }
}
