/*
 * Keeps the tag, Android context and peer connection factory that concrete sources share.
 * Subclasses build a track for a given id, release their source and report their source type.
 */
package com.qiniu.droid.rtc.track;

import android.content.Context;

import com.qiniu.droid.rtc.QNSourceType;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;

/**
 * A local media source that can make a WebRTC track.
 */
public abstract class BaseTrack {
    protected final String tag;
    protected final Context context;
    protected final PeerConnectionFactory peerConnectionFactory;

    /**
     * The constructor is package-private, so only classes in this package can subclass it.
     */
    BaseTrack(String tag, Context context, PeerConnectionFactory peerConnectionFactory) {
        this.tag = tag;
        this.context = context;
        this.peerConnectionFactory = peerConnectionFactory;
    }

    public abstract MediaStreamTrack createTrack(String trackId);

    public abstract void release(ReleaseSource from);

    public abstract QNSourceType getSourceType();
}
