package com.dralevia.faxi.log.logentries.logger;

import android.content.Context;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Locale;

/**
 * Remote log of the app. There is no remote service to send to, so while remote logging is
 * enabled the entries are kept in a bounded local queue, the oldest dropped first. Nothing is sent
 * over the network.
 */
public class AndroidLogger {

    private static final int MAX_ENTRIES = 1000;

    private static AndroidLogger instance;
    private static volatile boolean remoteLoggingEnabled = false;

    private final ArrayDeque<String> entries = new ArrayDeque<>();
    private final String hostName;

    private AndroidLogger(boolean logHostName) {
        this.hostName = logHostName ? android.os.Build.MODEL : null;
    }

    /**
     * The connection arguments (HTTP POST, SSL, DataHub, token) describe the remote service and
     * are not used locally.
     */
    public static synchronized AndroidLogger createInstance(Context context, boolean useHttpPost, boolean useSsl,
                                                            boolean isUsingDataHub, String dataHubAddr, int dataHubPort,
                                                            String token, boolean logHostName) throws IOException {
        instance = new AndroidLogger(logHostName);
        return instance;
    }

    /**
     * Null until createInstance has run.
     */
    public static synchronized AndroidLogger getInstance() {
        return instance;
    }

    public static void setRemoteLoggingEnabled(boolean enabled) {
        remoteLoggingEnabled = enabled;
    }

    public void log(String message) {
        if (!remoteLoggingEnabled) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        String entry = sdf.format(Calendar.getInstance().getTime()) + " "
                + (hostName != null ? "HostName=" + hostName + " " : "") + message;
        synchronized (entries) {
            if (entries.size() >= MAX_ENTRIES) {
                entries.removeFirst();
            }
            entries.addLast(entry);
        }
    }
}
