/*
 * Owns the WebRTC factory, the shared local audio and video tracks, and a map of RTCPeer objects,
 * one per user id. The engine calls createPeerConnection to open a publishing or receiving
 * connection. It then routes answers, remote candidates and closes here by peer id, which is found
 * by scanning the map. Local video is created lazily on first capture, from the source type in the
 * setting. The video source's capture start, stop and errors are relayed through this class to
 * PeerListener. disconnect() closes connections only, while stop() also releases the sources and
 * disposes the factory.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;

import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.capture.camera.PeerListener;
import com.qiniu.droid.rtc.renderer.video.VideoSinkProxy;
import com.qiniu.droid.rtc.track.BaseVideoTrack;
import com.qiniu.droid.rtc.track.CameraVideoTrack;
import com.qiniu.droid.rtc.track.ExternalVideoTrack;
import com.qiniu.droid.rtc.track.ReleaseSource;
import com.qiniu.droid.rtc.track.ScreenVideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

/**
 * The peer connections of the stream engine, one per user (keyed by user id): the local user's
 * publishes the local audio and video, a remote user's receives that user's stream. The local
 * video comes from the source the setting names: the camera, the screen or frames pushed in.
 */
public class RTCPeerCore implements CaptureObserver, EventCallback {
    private static final String TAG = "RTCPeerCore";

    /**
     * Static and volatile, so it is shared by every core and read at each createPeerConnection; a
     * change affects only connections made afterwards.
     */
    private static volatile String stunServer;

    private final Context context;
    private final QNRTCSetting setting;
    private final VideoSinkProxy previewRenderer;
    private final PeerListener peerListener;
    private final ConnectionListener connectionListener;
    private final PeerConnectionFactory factory;
    /**
     * Keyed by user id, not peer id. A concurrent map, so closeAll can remove entries while
     * iterating.
     */
    private final Map<String, RTCPeer> peers = new ConcurrentHashMap<>();
    /**
     * Handed to the video source when the source is created, so it must be set before the first
     * capture to reach it.
     */
    private EglBase.Context eglContext;
    /**
     * Created on the first startCapture and reused until stop().
     */
    private volatile BaseVideoTrack videoSource;
    private volatile VideoTrack localVideoTrack;
    private AudioSource audioSource;
    /**
     * Volatile because the mute and enabled checks read it without the lock.
     */
    private volatile AudioTrack localAudioTrack;

    public RTCPeerCore(Context context, QNRTCSetting setting, VideoSinkProxy previewRenderer,
                       PeerListener peerListener, ConnectionListener connectionListener) {
        this.context = context;
        this.setting = setting;
        this.previewRenderer = previewRenderer;
        this.peerListener = peerListener;
        this.connectionListener = connectionListener;
        // One factory serves every connection and local track of this core; stop() disposes it.
        this.factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    /**
     * "host:port" of the STUN server the room gives; later connections use it.
     */
    public static void setStunServer(String address) {
        stunServer = address;
    }

    /**
     * With the EGL context the local video can be rendered, so capture may start.
     */
    public void setEglContext(EglBase.Context eglContext) {
        // Only stores the context and signals readiness; capture itself starts when startCapture
        // or a local createPeerConnection runs.
        this.eglContext = eglContext;
        peerListener.onLocalRenderReady();
    }

    /**
     * Starts the local video source (if the setting publishes video) and feeds the preview.
     */
    public synchronized void startCapture() {
        // Returns early when video is off or a track already exists, so each local connection
        // reuses the same track.
        if (!setting.isVideoEnabled() || localVideoTrack != null) {
            return;
        }
        if (videoSource == null) {
            videoSource = createVideoSource();
        }
        // The source is started at the preview format, then told the encode format, and only then
        // asked for a track.
        videoSource.startCapture(setting.getVideoPreviewFormat());
        videoSource.adaptFormat(setting.getVideoEncodeFormat());
        // createTrack may return null; then no preview sink is attached and a local connection
        // publishes no video.
        localVideoTrack = (VideoTrack) videoSource.createTrack("video");
        if (localVideoTrack != null) {
            localVideoTrack.addSink(previewRenderer);
        }
    }

    private BaseVideoTrack createVideoSource() {
        // VIDEO_CAMERA, and any other value such as AUDIO, falls to the default branch and yields
        // a camera source.
        switch (setting.getVideoSourceType()) {
            case VIDEO_EXTERNAL:
                return new ExternalVideoTrack(context, factory, eglContext);
            case VIDEO_SCREEN:
                return new ScreenVideoTrack(context, factory, eglContext);
            default:
                CameraVideoTrack camera = new CameraVideoTrack(context, factory, this, eglContext, setting.getCameraID());
                // This core is passed both to the camera's constructor and as its frame observer;
                // the CaptureObserver methods below relay capture start and stop to PeerListener.
                camera.setFrameObserver(this);
                return camera;
        }
    }

    /**
     * Lazily makes one audio source and track, shared by every local connection. It is
     * synchronized so two concurrent calls can't create two of them.
     */
    private synchronized AudioTrack getLocalAudioTrack() {
        if (localAudioTrack == null) {
            audioSource = factory.createAudioSource(new MediaConstraints());
            localAudioTrack = factory.createAudioTrack("audio", audioSource);
        }
        return localAudioTrack;
    }

    /**
     * Null unless the video source is the camera, which makes the camera controls below no-ops for
     * screen or external video.
     */
    private CameraVideoTrack getCamera() {
        return videoSource instanceof CameraVideoTrack ? (CameraVideoTrack) videoSource : null;
    }

    /**
     * The local user's connection sends the local tracks; a remote user's one asks to receive
     * audio and video as the stream has them. Either way the offer goes out through
     * ConnectionListener.onLocalSessionDescription.
     */
    public void createPeerConnection(String userId, String peerId, boolean isLocal,
                                     boolean hasAudio, boolean hasVideo) {
        Logging.i(TAG, "create peer connection " + peerId + " for " + userId + (isLocal ? " (local)" : ""));
        RTCPeer peer = new RTCPeer(userId, peerId, connectionListener);
        // Registered before the offer is made, so an answer or candidate arriving for its peer id
        // can be found. A later call for the same user id replaces this map entry.
        peers.put(userId, peer);
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // With no STUN address the server list is empty, and only host candidates are gathered.
        if (stunServer != null) {
            iceServers.add(new PeerConnection.IceServer("stun:" + stunServer));
        }
        PeerConnection connection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), peer);
        MediaConstraints constraints = new MediaConstraints();
        MediaStream stream = null;
        if (isLocal) {
            // The local stream is labelled with the peer id and gets only the media asked for. If
            // hasVideo is true but the setting disables video, or no track is made, the stream
            // carries audio only, or nothing.
            stream = factory.createLocalMediaStream(peerId);
            if (hasAudio) {
                stream.addTrack(getLocalAudioTrack());
            }
            if (hasVideo) {
                startCapture();
                if (localVideoTrack != null) {
                    stream.addTrack(localVideoTrack);
                }
            }
        } else {
            // A receiving connection adds no stream, so these constraints alone set what the offer
            // asks for. For example, hasAudio true and hasVideo false give OfferToReceiveAudio
            // true and OfferToReceiveVideo false.
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(hasAudio)));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(hasVideo)));
        }
        peer.start(connection, stream, constraints);
    }

    public RTCPeer getPeer(String userId) {
        return peers.get(userId);
    }

    public boolean hasPeer(String userId) {
        return peers.containsKey(userId);
    }

    /**
     * Signaling names connections by peer id while the map is keyed by user id, so this scans all
     * peers. A miss is logged, and the calling method then does nothing.
     */
    private RTCPeer findPeer(String peerId) {
        for (RTCPeer peer : peers.values()) {
            if (peer.getPeerId().equals(peerId)) {
                return peer;
            }
        }
        Logging.w(TAG, "no peer connection " + peerId);
        return null;
    }

    public void closePeerConnection(String peerId) {
        RTCPeer peer = findPeer(peerId);
        if (peer != null) {
            // Removes the entry only if the user still maps to this very peer, so a newer
            // connection for the same user stays registered.
            peers.remove(peer.getUserId(), peer);
            peer.close();
        }
    }

    public void setRemoteDescription(SessionDescription sdp, String peerId) {
        RTCPeer peer = findPeer(peerId);
        if (peer != null) {
            peer.setRemoteDescription(sdp);
        }
    }

    public void addRemoteIceCandidate(IceCandidate candidate, String peerId) {
        RTCPeer peer = findPeer(peerId);
        if (peer != null) {
            peer.addRemoteIceCandidate(candidate);
        }
    }

    public void muteAudio(boolean muted) {
        // Toggles the track's enabled flag. Before a track exists nothing happens, and the request
        // isn't remembered for later.
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!muted);
        }
    }

    public void muteVideo(boolean muted) {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(!muted);
        }
    }

    public boolean isAudioEnabled() {
        // False when no local audio track has been created yet, as well as when it is muted.
        return localAudioTrack != null && localAudioTrack.enabled();
    }

    public boolean isVideoEnabled() {
        return localVideoTrack != null && localVideoTrack.enabled();
    }

    public int getVideoWidth() {
        // The configured encode size, not the size of the frames actually captured.
        return setting.getVideoEncodeFormat().width;
    }

    public int getVideoHeight() {
        return setting.getVideoEncodeFormat().height;
    }

    /**
     * Frames pushed by the app go to the local video when its source is VIDEO_EXTERNAL.
     */
    public void inputVideoFrame(byte[] data, int width, int height, int rotation, long timestampNs) {
        // Frames are dropped unless the current video source is external. Reading the volatile
        // field once keeps the type check and the call on the same source.
        BaseVideoTrack source = videoSource;
        if (source instanceof ExternalVideoTrack) {
            ((ExternalVideoTrack) source).inputVideoFrame(data, width, height, rotation, timestampNs);
        }
    }

    public void setZoom(float zoom) {
        if (getCamera() != null) {
            getCamera().setZoom(zoom);
        }
    }

    public void manualFocus(float x, float y, int frameWidth, int frameHeight) {
        if (getCamera() != null) {
            getCamera().manualFocus(x, y, frameWidth, frameHeight);
        }
    }

    public void setExposureCompensation(int compensation) {
        if (getCamera() != null) {
            getCamera().setExposureCompensation(compensation);
        }
    }

    public void switchCamera(QNCameraSwitchResultCallback callback) {
        if (getCamera() != null) {
            getCamera().switchCamera(callback);
        }
    }

    public void turnLight(boolean on) {
        if (getCamera() != null) {
            if (on) {
                getCamera().turnLightOn();
            } else {
                getCamera().turnLightOff();
            }
        }
    }

    /**
     * Null, not an empty list, when the video source isn't the camera.
     */
    public List<Float> getZoomRatios() {
        return getCamera() != null ? getCamera().getZooms() : null;
    }

    /**
     * Closes every peer connection, then reports it.
     */
    public void disconnect() {
        // Sources, tracks and the factory are kept, so new connections can be created afterwards.
        closeAll();
        connectionListener.onPeerClosed();
    }

    private void closeAll() {
        // A ConcurrentHashMap allows removal during iteration, and remove(key, value) leaves alone
        // an entry that was replaced in the meantime.
        for (RTCPeer peer : peers.values()) {
            peers.remove(peer.getUserId(), peer);
            peer.close();
        }
    }

    /**
     * Closes every peer connection and releases the local sources.
     */
    public synchronized void stop() {
        closeAll();
        // Connections close first. Then the video track is disposed before its source is released,
        // and the audio track before the audio source, with the factory that made them all last.
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
            localVideoTrack = null;
        }
        if (videoSource != null) {
            videoSource.release(ReleaseSource.ENGINE);
            videoSource = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            audioSource.dispose();
            localAudioTrack = null;
        }
        // The factory field is final and now disposed, so this core can't make new connections or
        // tracks.
        factory.dispose();
    }

    @Override
    public void onCaptureStarted() {
        // Capture start from any video source is reported as camera readiness, whatever the source
        // type.
        peerListener.onCameraCaptureReady();
    }

    @Override
    public void onCaptureStopped() {
        peerListener.onCameraCaptureStopped();
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }

    @Override
    public void onError(RtcError error) {
        // Turns the RtcError into the code and message pair that PeerListener takes.
        peerListener.onError(error.getCode(), error.getMessage());
    }
}
