/*
 * One bookable appointment time, holding the parsed instant, the raw JSON it came from and an
 * optional copy shifted to a display zone. Slots sort by instant through compareTo. setTimeZone
 * must be called after the time is set, or getLocalTime stays null.
 */
package com.seltalia.patientreach.model;

import com.google.gson.JsonElement;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AppointmentTimeSlot implements Comparable<AppointmentTimeSlot> {
    private JsonElement raw;
    private DateTime time;
    /**
     * transient keeps this field out of Gson serialization by default; it stays null until
     * setTimeZone runs.
     */
    private transient DateTime localTime = null;

    @Override
    public int compareTo(AppointmentTimeSlot another) {
        // Orders by instant regardless of zone; a slot whose time is null makes this throw
        // NullPointerException.
        return time.compareTo(another.time);
    }

    public DateTime getLocalTime() {
        return localTime;
    }

    public JsonElement getRaw() {
        return raw;
    }

    public DateTime getTime() {
        return time;
    }

    public void setRaw(JsonElement raw) {
        this.raw = raw;
    }

    public void setTime(DateTime time) {
        this.time = time;
    }

    public void setTimeZone(DateTimeZone zone) {
        // Keeps the same instant but in the given zone: 15:00 UTC converted to America/New_York in
        // winter reads 10:00.
        localTime = time.toDateTime(zone);
    }
}
