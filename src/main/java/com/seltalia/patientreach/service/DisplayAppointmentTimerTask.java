/*
 * Posts one prepared appointment reminder when its timer fires, using the appointment id as the
 * notification id. Credentials are checked at fire time, so a reminder whose saved login was
 * removed after scheduling is dropped without a notice.
 */
package com.seltalia.patientreach.service;

import android.app.NotificationManager;
import android.util.Log;

import com.seltalia.patientreach.Utils.CommonHelpers;

import java.util.TimerTask;

public class DisplayAppointmentTimerTask extends TimerTask {
    protected AppointmentToNotify appointmentToNotify;
    protected NotificationManager manager;

    public DisplayAppointmentTimerTask(AppointmentToNotify appointmentToNotify, NotificationManager manager) {
        this.appointmentToNotify = appointmentToNotify;
        this.manager = manager;
    }

    @Override
    public void run() {
        if (CommonHelpers.userCredentialsAvailable()) {
            Log.i("APPOINTMENT_NOTIFY", "Manager notifying");
            manager.notify(appointmentToNotify.getAppointmentIdx(), appointmentToNotify.getNotification());
        }
    }
}
