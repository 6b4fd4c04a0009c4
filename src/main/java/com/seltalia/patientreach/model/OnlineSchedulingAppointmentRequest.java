/*
 * Pairs a user index with a chosen AppointmentTimeSlot; both are filled through setters after the
 * empty constructor, and nothing here reads them back.
 */
package com.seltalia.patientreach.model;

public class OnlineSchedulingAppointmentRequest {

    private int userIdx;
    private AppointmentTimeSlot appointment;

    public OnlineSchedulingAppointmentRequest () {

    }

    public void setAppointment(AppointmentTimeSlot appointment) {
        this.appointment = appointment;
    }

    public void setUserIdx(int userIdx) {
        this.userIdx = userIdx;
    }

}
