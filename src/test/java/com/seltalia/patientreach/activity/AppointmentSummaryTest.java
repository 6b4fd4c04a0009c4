/*
 * Walks an appointment request from the Appointments menu through the patient, type, provider,
 * location and time screens. It then checks the summary, books the slot and finds it in the list.
 * A second summary opened without an intent sees the same choices: scheduling again shows the
 * unavailable message, and its change sheet lists the choices and leads back to the type screen.
 * pick and rows are small helpers that wait for a list to fill before tapping.
 */
package com.seltalia.patientreach.activity;

import static com.seltalia.patientreach.StandIn.find;
import static com.seltalia.patientreach.activity.AppointmentsTest.tap;
import static com.seltalia.patientreach.StandIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.model.Appointment;
import com.seltalia.patientreach.model.AppointmentTimeSlot;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppointmentSummaryTest {
    @Test
    public void schedulingWalksTheStagesAndBooksTheChosenTime() throws Exception {
        assertTrue(AppointmentsTest.open().onOptionsItemSelected(new RoboMenuItem(R.id.request_appointment)));
        // Each rows call waits for the expected row count before tapping, because the choices
        // arrive over the network.
        pick(rows(StandIn.awaitStarted(ChoosePatient.class), R.id.patient_list, 3), 2);
        pick(rows(StandIn.awaitStarted(ChooseType.class), R.id.type_list, 4), 2);
        // The provider is tapped directly at row 1, which leads to a summary with no provider
        // preference.
        tap(rows(StandIn.awaitStarted(ChooseProvider.class), R.id.provider_list, 4), 1);
        pick(rows(StandIn.awaitStarted(ChooseLocation.class), R.id.location_list, 3), 2);
        ChooseTime times = StandIn.awaitStarted(ChooseTime.class);
        ListView slots = times.findViewById(R.id.time_list);
        // Waits for the time list to have a slot row and to be enabled, because a disabled list
        // ignores the tap.
        StandIn.await(() -> slots.getCount() > 1 && slots.isEnabled());
        AppointmentTimeSlot slot = (AppointmentTimeSlot) slots.getAdapter().getItem(1);
        tap(slots, 1);

        AppointmentSummary summary = StandIn.awaitStarted(AppointmentSummary.class);
        assertEquals("Appointment for Sam Lee", text(summary, R.id.patient_text));
        assertEquals(summary.getString(R.string.no_provider_preference), text(summary, R.id.provider_text));
        assertEquals("Riverside Northside Clinic", text(summary, R.id.location_text));
        assertEquals("Follow-up visit", text(summary, R.id.type_text));
        // The slot's own offset is kept when parsing, so the printed hour is the slot's wall-clock
        // time and not the test JVM's.
        DateTime local = ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(slot.getRaw().getAsJsonObject().get("time").getAsString());
        assertEquals(DateTimeFormat.forPattern("EEEE, MMM d\nh:mm a ").print(local)
                + DateTimeZone.forID("America/Chicago").getShortName(local.getMillis()), text(summary, R.id.time_text));
        summary.findViewById(R.id.buttonSchedule).performClick();
        ListAdapter list = ((ListView) StandIn.awaitStarted(Appointments.class).findViewById(R.id.appointments)).getAdapter();
        StandIn.await(() -> {
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItem(i) != null && ((Appointment) list.getItem(i)).getTime().isEqual(slot.getTime()))
                    return true;
            return false;
        });

        AppointmentSummary again = Robolectric.buildActivity(AppointmentSummary.class).setup().get();
        again.findViewById(R.id.buttonSchedule).performClick();
        // Scheduling the same choices again is expected to show the unavailable blurb instead of
        // booking a second time.
        StandIn.await(() -> find(again.getWindow().getDecorView(), again.getString(R.string.appointment_unavailable_blurb)) != null);

        again.findViewById(R.id.changeSummary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(sheet, summary.getString(R.string.no_provider_preference)));
        assertNotNull(find(sheet, "Riverside Northside Clinic"));
        // Tapping the type line of the change sheet goes back to choosing a type, and that list
        // again has four rows.
        find(sheet, "Follow-up visit").performClick();
        rows(StandIn.awaitStarted(ChooseType.class), R.id.type_list, 4);
    }

    /** A tap on the list's header row does nothing; then the row at that position is picked. */
    private static void pick(ListView list, int position) {
        tap(list, 0);
        tap(list, position);
    }

    private static ListView rows(android.app.Activity screen, int id, int count) throws Exception {
        ListView list = screen.findViewById(id);
        StandIn.await(() -> list.getCount() == count);
        return list;
    }
}
