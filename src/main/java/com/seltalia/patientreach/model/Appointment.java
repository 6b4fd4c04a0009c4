/*
 * Models a booked appointment and answers two questions about it using the signed-in user's
 * subscriber data from UserInformation. canBeConfirmed opens a confirmation window that starts a
 * set number of days before the appointment and ends at its start. getAppointmentDateString
 * formats the time for display and adds a zone abbreviation when the subscriber's zone differs
 * from the device default. The class is Serializable so it can be put in a Bundle, as the confirm
 * dialog reads it.
 */
package com.seltalia.patientreach.model;

import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.UserInformation;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Appointment implements Serializable {

    private int apptIdx, locationIdx, providerIdx, subscriberIdx, typeIdx, userIdx, status;
    private String firstName, lastName, href;
    private DateTime time;
    private boolean confirmed;

    /**
     * Looks up the subscriber by subscriberIdx, then that subscriber's location by locationIdx.
     */
    public Location appointmentLocation() {
        return UserInformation.userInfo().subscriberFromSubscriberIdx(subscriberIdx).getLocationWithIdx(locationIdx);
    }

    /**
     * A subscriber offset of 0 means the default window of one week. Otherwise the offset counts
     * days and may be fractional: 2.5 gives 2.5 × 86,400,000 = 216,000,000 ms, which is 60 hours.
     */
    public boolean canBeConfirmed() {
        long timeBeforeApptToAllowConfirmation;

        // use subscribers confirmation offset
        // if it is 0, use the default (1 week)
        Subscriber subscriber = UserInformation.userInfo().subscriberFromSubscriberIdx(subscriberIdx);
        double subConfOffset = subscriber.getApptConfOffset();

        if (subConfOffset == 0) {
            timeBeforeApptToAllowConfirmation = Weeks.ONE.toStandardDuration().getMillis();
        } else {
            long dayEquivalent = Days.ONE.toStandardDuration().getMillis();
            timeBeforeApptToAllowConfirmation = (long)(subConfOffset * dayEquivalent);
        }

        // A scalar of -1 subtracts the duration. An appointment on Friday at 10:00 with an offset
        // of 2 becomes confirmable from Wednesday at 10:00.
        DateTime confirmationTime = time.withDurationAdded(timeBeforeApptToAllowConfirmation, -1);
        // Both checks must hold, so past appointments and ones still outside the window return
        // false; the confirmed flag is not checked here.
        return time.isAfterNow() && confirmationTime.isBeforeNow();
    }

    public String getAppointmentDateString() {
        // DateTimeZone.forID throws IllegalArgumentException for an unknown zone ID.
        DateTimeZone zone = DateTimeZone.forID(UserInformation.userInfo().subscriberFromSubscriberIdx(subscriberIdx).getTimeZoneID());
        DateTimeFormatter dateFormatter = DateTimeFormat.mediumDate();
        DateTimeFormatter timeFormatter = DateTimeFormat.shortTime();

        String dateText;
        if (null == zone || zone.equals(DateTimeZone.getDefault())) {
            // A formatter without a zone prints in the zone carried by time itself, and no
            // abbreviation is added.
            dateText = dateFormatter.print(time);
            String timeText = timeFormatter.print(time);

            dateText = String.format("%s %s %s", dateText, PatientReach.getAppContext().getString(R.string.appointments_time_separator), timeText);
        } else {
            dateFormatter = dateFormatter.withZone(zone);
            timeFormatter = timeFormatter.withZone(zone);
            dateText = dateFormatter.print(time);
            String timeText = timeFormatter.print(time);

            // getShortName takes an instant so the abbreviation reflects standard or daylight time
            // on the appointment date.
            String zoneAbbrev = zone.getShortName(time.getMillis());

            dateText = String.format("%s %s %s %s", dateText, PatientReach.getAppContext().getString(R.string.appointments_time_separator), timeText, zoneAbbrev);
        }

        return dateText;
    }

    public int getApptIdx() {
        return apptIdx;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getLocationIdx() {
        return locationIdx;
    }

    public int getProviderIdx() {
        return providerIdx;
    }

    public int getSubscriberIdx() {
        return subscriberIdx;
    }

    public DateTime getTime() {
        return time;
    }

    public int getTypeIdx() {
        return typeIdx;
    }

    public int getUserIdx() {
        return userIdx;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setLocationIdx(int locationIdx) {
        this.locationIdx = locationIdx;
    }

    public void setProviderIdx(int providerIdx) {
        this.providerIdx = providerIdx;
    }

    public void setSubscriberIdx(int subscriberIdx) {
        this.subscriberIdx = subscriberIdx;
    }

    /**
     * Parses through Joda's DateTime(Object) constructor, which accepts ISO-8601 text such as
     * "2015-10-29T01:02:03.111-08:00"; malformed text throws IllegalArgumentException.
     */
    public void setTime(String date) throws IllegalArgumentException {
        this.time = new DateTime(date);
    }

    public void setTime(DateTime date) {
        this.time = date;
    }

    public void setTypeIdx(int typeIdx) {
        this.typeIdx = typeIdx;
    }

    public void setUserIdx(int userIdx) {
        this.userIdx = userIdx;
    }
}
