/*
 * Holds one prepared reminder: the built notification plus the appointment id, confirmation flag
 * and fire time, which are set after construction. The appointment id is also the notification id
 * when DisplayAppointmentTimerTask posts the reminder, so both reminders for one appointment share
 * an id.
 */
package com.seltalia.patientreach.service;

import android.app.Notification;

import org.joda.time.DateTime;

public class AppointmentToNotify {
    Notification notification;
    protected int appointmentIdx;
    protected DateTime fireDate;
    protected boolean confirmed;

    public AppointmentToNotify(Notification note) {
        notification = note;
    }

    public int getAppointmentIdx() {
        return appointmentIdx;
    }

    public DateTime getFireDate() {
        return fireDate;
    }

    public Notification getNotification() {
        return notification;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setAppointmentIdx(int appointmentIdx) {
        this.appointmentIdx = appointmentIdx;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setFireDate(DateTime fireDate) {
        this.fireDate = fireDate;
    }
}
