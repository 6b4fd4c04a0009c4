/*
 * Checks Appointment.canBeConfirmed against the confirmation offset of the subscriber the
 * appointment belongs to, looked up through the subscriber list in UserInformation.
 */
package com.seltalia.patientreach.model;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.seltalia.patientreach.Utils.UserInformation;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;

public class AppointmentTest {
    @Test
    public void confirmableFromTheSubscribersOffsetUntilTheAppointment() {
        Gson gson = new Gson();
        // Subscriber 1 has an offset of 0 and subscriber 2 an offset of 2.
        UserInformation.userInfo().setSubscribers(Arrays.asList(
            gson.fromJson("{'subscriberIdx':1,'apptConfOffset':0}", Subscriber.class),
            gson.fromJson("{'subscriberIdx':2,'apptConfOffset':2}", Subscriber.class)));
        // With offset 0, six days ahead is confirmable, eight days ahead is not, and an hour in
        // the past is not. With offset 2, one day ahead is confirmable and three days is not.
        assertTrue(appointment(1, new DateTime().plusDays(6)).canBeConfirmed());
        assertFalse(appointment(1, new DateTime().plusDays(8)).canBeConfirmed());
        assertFalse(appointment(1, new DateTime().minusHours(1)).canBeConfirmed());
        assertTrue(appointment(2, new DateTime().plusDays(1)).canBeConfirmed());
        assertFalse(appointment(2, new DateTime().plusDays(3)).canBeConfirmed());
    }

    private static Appointment appointment(int subscriberIdx, DateTime time) {
        Appointment a = new Appointment();
        a.setSubscriberIdx(subscriberIdx);
        a.setTime(time);
        return a;
    }
}
