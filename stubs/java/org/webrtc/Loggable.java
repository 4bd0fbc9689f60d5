// Stand-in for the WebRTC library: a receiver of log messages injected into Logging.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
