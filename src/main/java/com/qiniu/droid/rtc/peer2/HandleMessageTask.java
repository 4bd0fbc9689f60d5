/*
 * Runs on the transport's handler and acts on a sub-pc signal only when its pcid equals the
 * transport's current hash. A disconnect clears the hash and posts a DisconnectNotifyTask, and a
 * restart notice posts a RestartNotifyTask. Messages for any other or missing pcid are only
 * logged.
 */
package com.qiniu.droid.rtc.peer2;

import android.text.TextUtils;

import com.qiniu.droid.rtc.signal.SignalType;

import org.json.JSONObject;
import org.webrtc.Logging;

final class HandleMessageTask implements Runnable {

    private final SubTransport owner;
    private final JSONObject data;
    private final SignalType type;

    private HandleMessageTask(SubTransport owner, JSONObject data, SignalType type) {
        this.owner = owner;
        this.data = data;
        this.type = type;
    }

    public static Runnable create(SubTransport owner, JSONObject data, SignalType type) {
        return new HandleMessageTask(owner, data, type);
    }

    @Override
    public void run() {
        if (owner.isClosed()) {
            return;
        }

        String pcId = data.optString("pcid");
        // An empty or missing pcid counts as foreign, and a null hash matches nothing.
        if (!TextUtils.isEmpty(pcId) && pcId.equals(owner.getHash())) {
            if (type == SignalType.ON_SUB_PC_DISCONNECTED) {
                // While the signal link is down, the disconnect is dropped and the hash is kept.
                if (!owner.signalClient.isConnected()) {
                    Logging.w(SubTransport.TAG, "skip auto reconnect. waiting for signal reconnected.");
                    return;
                }
                // With the hash cleared, the next handleAddConsumers builds a new sub-pc before it
                // subscribes.
                owner.setHash(null);
                owner.handler.post(DisconnectNotifyTask.create(owner));
            } else if (type == SignalType.ON_SUB_PC_RESTART_NOTIFY) {
                Logging.d(SubTransport.TAG, "on-subpc-restart-notify");
                owner.handler.post(RestartNotifyTask.create(owner));
            }
        } else {
            Logging.w(SubTransport.TAG, "receive " + type.getWireName()
                + "message doesn't belong to me. only in reconnect, otherwise, please check!!!!");
        }
    }
}
