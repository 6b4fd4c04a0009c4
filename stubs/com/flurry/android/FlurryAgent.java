// Stand-in for the Flurry analytics SDK: each call is recorded as one log line.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    /**
     * Flurry's SDK uploads events to its service; here nothing leaves the device.
     */
    public static void logEvent(String event, Map<String, String> params) {
        Log.i("Analytics", "event " + event + " " + params);
    }

    public static void logEvent(String event) {
        Log.i("Analytics", "event " + event);
    }

    public static void onStartSession(Context context) {
        Log.i("Analytics", "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i("Analytics", "session end " + context.getClass().getSimpleName());
    }

    public static void setUserId(String userId) {
        Log.i("Analytics", "user " + userId);
    }
}
