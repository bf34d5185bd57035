package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry Analytics' FlurryAgent (the SDK is not served by any registry). An analytics
 * service kept in the process: init starts a session for the API key and tells the listener; each
 * event logged while a session is active is recorded (name and parameters) in the log.
 * Nothing leaves the device.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static FlurryAgentListener listener;
    private static boolean logEvents = true;
    private static boolean logEnabled;
    private static boolean captureUncaughtExceptions = true;
    private static boolean reportLocation;
    private static volatile String apiKey;

    private FlurryAgent() {
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    public static void setReportLocation(boolean report) {
        reportLocation = report;
    }

    public static void setFlurryAgentListener(FlurryAgentListener agentListener) {
        listener = agentListener;
    }

    /** Starts the session for the key; an empty key starts none. */
    public static void init(Context context, String key) {
        if (context == null || key == null || key.isEmpty()) {
            Log.w(TAG, "No API key: no session");
            return;
        }
        apiKey = key;
        if (logEnabled) {
            Log.i(TAG, "Session started, location " + reportLocation + ", crashes " + captureUncaughtExceptions);
        }
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static boolean isSessionActive() {
        return apiKey != null;
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (!isSessionActive() || !logEvents) {
            return;
        }
        String entry = parameters == null || parameters.isEmpty() ? eventId : eventId + " " + parameters;
        Log.i(TAG, "Event: " + entry);
    }
}
