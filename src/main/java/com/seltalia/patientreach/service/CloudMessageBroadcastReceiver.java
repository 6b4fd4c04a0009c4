/*
 * Forwards each incoming push intent to CloudMessageIntentService by pointing the intent at that
 * component and starting it as a wakeful service. The device stays awake until the service calls
 * completeWakefulIntent, and the result code marks the broadcast as handled.
 */
package com.seltalia.patientreach.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class CloudMessageBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Create a listener service instance, passing in the intent, and start it.
        ComponentName componentName = new ComponentName(context.getPackageName(), CloudMessageIntentService.class.getName());
        startWakefulService(context, intent.setComponent(componentName));
        setResultCode(Activity.RESULT_OK);
    }
}
