// Stand-in for the analytics SDK (second spelling of the same class): each call is recorded as one log line.
package com.b.a;

import android.util.Log;

import java.util.Map;

public class a {
    public static void a(String event, Map<String, String> params) {
        Log.i("Analytics", "event " + event + " " + params);
    }
}
