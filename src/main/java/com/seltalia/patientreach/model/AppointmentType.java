/*
 * Data holder pairing an appointment type's numeric index with its name, with a getter and setter
 * for each.
 */
package com.seltalia.patientreach.model;

public class AppointmentType {
    private int appointmentTypeIdx;
    private String typeName;

    public int getAppointmentTypeIdx() {
        return appointmentTypeIdx;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setAppointmentTypeIdx(int appointmentTypeIdx) {
        this.appointmentTypeIdx = appointmentTypeIdx;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
