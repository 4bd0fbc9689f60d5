package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.qos.QosManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.webrtc.Loggable;
import org.webrtc.Logging;

/**
 * Process-wide setup of the RTC engine: its log level, its log file and QoS reporting.
 */
public class QNRTCEnv {
    private static volatile Context appContext;
    private static volatile Logging.Severity severity = Logging.Severity.LS_VERBOSE;
    private static volatile boolean logFileEnabled;

    public static void setLogLevel(QNLogLevel level) {
        severity = Logging.Severity.valueOf("LS_" + level.name());
        Logging.enableLogToDebugOutput(severity);
        applyLogFile();
    }

    /**
     * Starts QoS reporting with the application context.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        QosManager.getInstance().init(appContext);
        applyLogFile();
    }

    /**
     * The engine's log lines of the set level go to qn_rtc.log in the app's files directory (once
     * init has given the context).
     */
    public static void setLogFileEnabled(boolean enabled) {
        logFileEnabled = enabled;
        applyLogFile();
    }

    private static void applyLogFile() {
        Context context = appContext;
        Logging.injectLoggable(logFileEnabled && context != null
                ? new LogFile(new File(context.getFilesDir(), "qn_rtc.log")) : null, severity);
    }

    private static class LogFile implements Loggable {
        private final File file;

        LogFile(File file) {
            this.file = file;
        }

        @Override
        public synchronized void onLogMessage(String message, Logging.Severity severity, String tag) {
            try (Writer writer = new FileWriter(file, true)) {
                writer.write(System.currentTimeMillis() + " " + severity + " " + tag + ": " + message + "\n");
            } catch (IOException e) {
                // The log file is best effort; the message was still printed.
            }
        }
    }
}
