// Stand-in for the WebRTC library's audio recording and the phone microphone. While an audio source
// exists, a thread records silence from the microphone (48 kHz mono 16-bit, 100 ms per chunk) and
// passes it to the sources; with external audio input enabled the microphone is off and the frames
// given to inputAudioFrame are passed on instead.
package org.webrtc.voiceengine;

import org.webrtc.AudioSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebRtcAudioRecord {
    private static final int CHUNK_MS = 100;
    private static final int CHUNK_BYTES = 48000 * 2 * CHUNK_MS / 1000;

    private static volatile boolean externalAudioInputEnabled;
    private static volatile Object audioSourceCallback;
    private static final List<AudioSource> sources = new CopyOnWriteArrayList<>();
    private static Thread microphone;

    public static void setExternalAudioInputEnabled(boolean enabled) {
        externalAudioInputEnabled = enabled;
    }

    /** Keeps the engine's audio source callback. */
    public static void setAudioSourceCallback(Object callback) {
        audioSourceCallback = callback;
    }

    public static void inputAudioFrame(byte[] data) {
        if (externalAudioInputEnabled && data != null) {
            deliver(data);
        }
    }

    private static void deliver(byte[] data) {
        for (AudioSource source : sources) {
            source.onData(data);
        }
    }

    public static synchronized void addSource(AudioSource source) {
        sources.add(source);
        if (microphone == null) {
            microphone = new Thread(new Runnable() {
                @Override
                public void run() {
                    record();
                }
            }, "WebRtcAudioRecord");
            microphone.setDaemon(true);
            microphone.start();
        }
    }

    public static synchronized void removeSource(AudioSource source) {
        sources.remove(source);
        if (sources.isEmpty() && microphone != null) {
            microphone.interrupt();
            microphone = null;
        }
    }

    private static void record() {
        while (!Thread.currentThread().isInterrupted()) {
            if (!externalAudioInputEnabled) {
                deliver(new byte[CHUNK_BYTES]);
            }
            try {
                Thread.sleep(CHUNK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
