/*
 * Holds one remote user's id, user data and a map from track id to the StatsListener consumer for
 * each of that user's tracks. addConsumers, applyMuteState, removeConsumers and findConsumers take
 * incoming entries keyed by track id and match them against the map. They hand back the stored
 * objects, not the incoming ones, so callers act on what the peer actually holds. close and
 * remoteClose share the closed flag, so only the first of them to run closes the consumers, and
 * either one then empties the map. Equality and hashing depend on userId alone.
 */
package com.qiniu.droid.rtc.peer;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.util.HashUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Logging;

/**
 * A remote user and the consumers of its tracks.
 */
public class RemotePeer {

    private static final String TAG = "RemotePeer";

    private String userId;
    private String userData;
    /**
     * One consumer per track id; a put with an existing id replaces the earlier consumer.
     */
    private Map<String, StatsListener> consumers = new HashMap<>();
    /**
     * Shared by close and remoteClose, so whichever runs first closes the consumers and the
     * other returns at once.
     */
    private boolean closed;

    public RemotePeer() {
    }

    public RemotePeer(String userId, String userData) {
        this();
        this.userId = userId;
        this.userData = userData;
    }

    /**
     * @return known consumers the mute state was applied to
     */
    public List<StatsListener> applyMuteState(List<StatsListener> muteTrackIds) {
        // Entries with an empty track id are logged and skipped, and ids with no stored consumer
        // are skipped without logging, so the result can be shorter than the input.
        List<StatsListener> result = new ArrayList<>();
        for (StatsListener entry : muteTrackIds) {
            if (TextUtils.isEmpty(entry.getTrackId())) {
                Logging.w(TAG, "skip, no track Id");
                continue;
            }
            StatsListener consumer = consumers.get(entry.getTrackId());
            if (consumer != null) {
                if (entry.isMuted()) {
                    consumer.mute();
                } else {
                    consumer.unmute();
                }
                result.add(consumer);
            }
        }
        return result;
    }

    /**
     * Appends to the caller-owned consumerOfPut and consumerOfReplaced lists. An entry is skipped
     * if it lacks a track id, a kind or a user id, or if it belongs to another user. With no
     * stored consumer, the entry is stored and added to consumerOfPut. If the stored consumer has
     * a non-empty version that differs from the entry's, for example "1" stored and "2" incoming,
     * the old one goes to consumerOfReplaced and the new one is stored and put. Otherwise the
     * stored consumer is kept.
     */
    public void addConsumers(List<StatsListener> list, List<StatsListener> consumerOfPut,
            List<StatsListener> consumerOfReplaced) {
        Logging.d(TAG, "addConsumerList()");
        for (StatsListener statsListener : list) {
            String trackId = statsListener.getTrackId();
            if (TextUtils.isEmpty(trackId)) {
                Logging.w(TAG, "skip, no track Id");
                continue;
            }
            if (statsListener.getTrackKind() == null) {
                Logging.w(TAG, "skip, no kind info");
                continue;
            }
            if (TextUtils.isEmpty(statsListener.getUserId())) {
                Logging.w(TAG, "skip, no user Id");
                continue;
            }
            // If this peer has a null userId, equals returns false, so every entry is skipped.
            if (!statsListener.getUserId().equals(getUserId())) {
                continue;
            }
            StatsListener replacement = consumers.get(trackId);
            if (replacement != null) {
                String version = replacement.getVersion();
                if (!TextUtils.isEmpty(version) && !version.equals(statsListener.getVersion())) {
                    //replace with new version
                    consumerOfReplaced.add(replacement);
                    Logging.d(TAG, "replace old consumer " + replacement.getTrackId() + ", version: " + version);
                    replacement = statsListener;
                    // put & replace;
                    consumerOfPut.add(replacement);
                    consumers.put(trackId, replacement);
                }
            } else {
                //put
                replacement = statsListener;
                consumerOfPut.add(replacement);
                consumers.put(trackId, replacement);
            }
            // Mute state is applied to whichever consumer is now mapped, so a repeat of the same
            // version still updates mute on the kept consumer.
            if (statsListener.isMuted()) {
                replacement.mute();
            } else {
                replacement.unmute();
            }
        }

    }

    public StatsListener getConsumer(String trackId) {
        return consumers.get(trackId);
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserData() {
        return userData;
    }

    /**
     * @return the removed consumers
     */
    public List<StatsListener> removeConsumers(List<StatsListener> list) {
        List<StatsListener> result = new ArrayList<>();
        for (StatsListener entry : list) {
            if (TextUtils.isEmpty(entry.getTrackId())) {
                continue;
            }
            // The stored consumer, not the incoming entry, is remote-closed and returned.
            StatsListener old = consumers.remove(entry.getTrackId());
            if (old != null) {
                old.remoteClose();
                result.add(old);
            }
        }
        return result;
    }

    public List<StatsListener> getConsumers() {
        // Returns a copy, so callers can iterate it while the map changes.
        return new ArrayList<>(consumers.values());
    }

    public List<StatsListener> findConsumers(List<StatsListener> list) {
        List<StatsListener> result = new ArrayList<>();
        for (StatsListener entry : list) {
            if (TextUtils.isEmpty(entry.getTrackId())) {
                continue;
            }
            StatsListener consumer = consumers.get(entry.getTrackId());
            if (consumer != null) {
                result.add(consumer);
            }
        }
        return result;
    }

    public void close() {
        Logging.d(TAG, "close()");
        if (closed) {
            return;
        }
        closed = true;
        for (StatsListener consumer : consumers.values()) {
            consumer.close();
        }
        consumers.clear();
    }

    public void remoteClose() {
        Logging.d(TAG, "remoteClose()");
        if (closed) {
            return;
        }
        closed = true;
        for (StatsListener consumer : consumers.values()) {
            consumer.remoteClose();
        }
        consumers.clear();
    }

    /**
     * A peer with a null userId equals no object.
     */
    @Override
    public boolean equals(Object o) {
        if (userId == null) {
            return false;
        }
        if (o instanceof RemotePeer) {
            return userId.equals(((RemotePeer) o).userId);
        } else {
            return false;
        }
    }

    QNRTCUser toUser() {
        QNRTCUser user = new QNRTCUser();
        user.setUserId(userId);
        user.setUserData(userData);
        return user;
    }

    @Override
    public int hashCode() {
        // Uses userId alone, matching equals.
        return HashUtils.hash(23, userId);
    }

    @Override
    public String toString() {
        // For userId "u1" with empty userData this gives "[ userId : u1]"; with userData "d" it
        // gives "[ userId : u1, userData: d]".
        return "[ userId : " + (TextUtils.isEmpty(userData) ? userId : (userId + ", userData: " + userData)) + "]";
    }
}
