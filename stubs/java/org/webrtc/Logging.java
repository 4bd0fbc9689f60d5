// Stand-in for the WebRTC library: its log calls, printed through android.util.Log from the level set
// by enableLogToDebugOutput on, and handed to an injected Loggable from its own level on.
package org.webrtc;

import android.util.Log;

public class Logging {
    public enum Severity {
        LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE
    }

    private static volatile Severity debugOutputSeverity = Severity.LS_VERBOSE;
    private static volatile Loggable loggable;
    private static volatile Severity loggableSeverity = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutputSeverity = severity;
    }

    /** A null Loggable removes the injected one. */
    public static void injectLoggable(Loggable injected, Severity severity) {
        loggable = injected;
        loggableSeverity = severity;
    }

    public static void d(String tag, String message) {
        if (log(Severity.LS_VERBOSE, tag, message)) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (log(Severity.LS_INFO, tag, message)) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (log(Severity.LS_WARNING, tag, message)) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (log(Severity.LS_ERROR, tag, message)) {
            Log.e(tag, message);
        }
    }

    /** Hands the message to the injected Loggable if its level allows; true if it is to be printed. */
    private static boolean log(Severity severity, String tag, String message) {
        Loggable target = loggable;
        if (target != null && severity.compareTo(loggableSeverity) >= 0) {
            target.onLogMessage(message, severity, tag);
        }
        return severity.compareTo(debugOutputSeverity) >= 0;
    }
}
