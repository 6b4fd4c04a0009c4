// Stand-in for the analytics SDK: each call is recorded as one log line.
package com.b.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class a_2 {
    public static void a(String event, Map<String, String> params) {
        Log.i("Analytics", "event " + event + " " + params);
    }

    public static void a(String event) {
        Log.i("Analytics", "event " + event);
    }

    public static void a(Context context) {
        Log.i("Analytics", "session start " + context.getClass().getSimpleName());
    }

    public static void b(Context context) {
        Log.i("Analytics", "session end " + context.getClass().getSimpleName());
    }

    public static void b(String userId) {
        Log.i("Analytics", "user " + userId);
    }
}
