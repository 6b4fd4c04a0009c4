/*
 * Serializes and parses Joda dates and AppointmentTimeSlot through a Gson set up with the three
 * converters, checking the exact JSON text produced.
 */
package com.seltalia.patientreach.api;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.seltalia.patientreach.model.AppointmentTimeSlot;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentRequest;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;

public class ConvertersTest {
    /**
     * Each converter is registered for its exact type and shared by both tests.
     */
    private final Gson gson = new GsonBuilder()
        .registerTypeAdapter(DateTime.class, new DateTimeTypeConverter())
        .registerTypeAdapter(LocalDate.class, new LocalDateTypeConverter())
        .registerTypeAdapter(AppointmentTimeSlot.class, new TimeSlotConverter())
        .create();

    @Test
    public void datesReadAnyIsoFormAndWriteWithoutMillis() {
        DateTime t = new DateTime(2015, 10, 29, 1, 2, 3, 456, DateTimeZone.forOffsetHours(-8));
        // Writing drops the 456 milliseconds but keeps the original -08:00 offset.
        assertEquals("\"2015-10-29T01:02:03-08:00\"", gson.toJson(t));
        // 01:02:03.456 at -08:00 is 09:02:03.456 UTC, and isEqual compares instants, so the
        // differing zone does not matter.
        assertTrue(t.isEqual(gson.fromJson("\"2015-10-29T09:02:03.456Z\"", DateTime.class)));
        // The written form carries no milliseconds, so the value read back is compared with the
        // millisecond-free time.
        assertTrue(t.withMillisOfSecond(0).isEqual(gson.fromJson("\"2015-10-29T01:02:03-08:00\"", DateTime.class)));
        // A date-only string is also accepted when a DateTime is expected.
        assertEquals(new LocalDate(2015, 10, 29), gson.fromJson("\"2015-10-29\"", DateTime.class).toLocalDate());
        assertEquals("\"1990-05-01\"", gson.toJson(new LocalDate(1990, 5, 1)));
        assertEquals(new LocalDate(1990, 5, 1), gson.fromJson("\"1990-05-01\"", LocalDate.class));
    }

    @Test
    public void timeSlotIsSentBackAsReceived() {
        String json = "{\"time\":\"2030-03-04T09:30:00-06:00\",\"typeCode\":\"PHY\",\"providerIdx\":12}";
        AppointmentTimeSlot slot = gson.fromJson(json, AppointmentTimeSlot.class);
        // 09:30 at -06:00 is 15:30 UTC.
        assertTrue(new DateTime(2030, 3, 4, 15, 30, DateTimeZone.UTC).isEqual(slot.getTime()));
        OnlineSchedulingAppointmentRequest request = new OnlineSchedulingAppointmentRequest();
        request.setUserIdx(502);
        request.setAppointment(slot);
        // The slot is written back character for character as it was received, with its field
        // order and its -06:00 offset intact.
        assertEquals("{\"userIdx\":502,\"appointment\":" + json + "}", gson.toJson(request));
    }
}
