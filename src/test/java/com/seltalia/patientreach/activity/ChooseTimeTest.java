/*
 * Tests for the appointment time screen. open() signs in the seed user, starts a request workflow
 * and waits for its first stage. It then fixes the appointment type and location before building
 * ChooseTime. The device time zone is saved when the test object is created and restored after
 * each test, because the first test changes the JVM default zone.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.RequestWorkflow.AppointmentStage.StageType;
import com.seltalia.patientreach.RequestWorkflow.Identifier;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflow;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflowDelegate;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.model.AppointmentTimeSlot;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
public class ChooseTimeTest {
    private final DateTimeZone deviceZone = DateTimeZone.getDefault();

    @After
    public void restoreDeviceZone() {
        DateTimeZone.setDefault(deviceZone);
    }

    @Test
    public void daysHoursAndTimesAreInTheLocationsZone() throws Exception {
        // A device zone far from the location's zone shows whether times follow the location and
        // not the phone.
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
        ChooseTime screen = open("FU", 22);
        ListView times = screen.findViewById(R.id.time_list);
        // Row 0 of the list is an hour header and row 1 the first slot, so at least two rows are
        // needed. The list is also disabled while loading.
        StandIn.await(() -> times.getCount() > 1 && times.isEnabled());
        AppointmentTimeSlot first = (AppointmentTimeSlot) times.getItemAtPosition(1);
        // Parses the slot's raw time keeping its own UTC offset, so "local" is the clock time at
        // the location.
        DateTime local = ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(first.getRaw().getAsJsonObject().get("time").getAsString());
        // The hour header reads "h:00 a " plus the short name of the America/Chicago zone at that
        // instant. For example, a 9:30 slot gives "9:00 AM" and the zone abbreviation.
        assertEquals(DateTimeFormat.forPattern("h:00 a ").print(local) + DateTimeZone.forID("America/Chicago").getShortName(local.getMillis()),
                ((TextView) times.getAdapter().getView(0, null, times).findViewById(R.id.hour_text)).getText().toString());
        assertEquals(DateTimeFormat.forPattern("h:mm").print(local),
                ((TextView) times.getAdapter().getView(1, null, times).findViewById(R.id.time_text)).getText().toString());
        LinearLayout days = screen.findViewById(R.id.day_container);
        for (int i = 0; i < days.getChildCount(); i++) {
            View day = days.getChildAt(i).findViewById(R.id.name);
            // Day cells without a name view are allowed; every named day must be Tuesday or
            // Thursday.
            assertTrue(day == null || ((TextView) day).getText().toString().matches("Tue|Thu"));
        }
    }

    /**
     * When the chosen type has no free times, the screen offers to send a request form instead.
     */
    @Test
    public void nothingFreeOffersTheRequestForm() throws Exception {
        ChooseTime screen = open("NEW", 22);
        // Robolectric's spinner reports a selection on an empty list, which Android does not.
        ((Spinner) screen.findViewById(R.id.month_spinner)).setOnItemSelectedListener(null);
        StandIn.await(() -> screen.getString(R.string.no_times_available).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The neutral button starts over, and the positive button leads to RequestAppointment.
        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.start_over), fallback.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        fallback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the activity start posted by the click takes place before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RequestAppointment.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The seed user's workflow with this type and location chosen, then the time screen. */
    private static ChooseTime open(String type, int location) throws Exception {
        AppointmentsTest.open();
        RequestWorkflow workflow = RequestWorkflow.newWorkflowForMobileUser(1, 501);
        // A one-element array lets the anonymous delegate record the stage type from a callback.
        StageType[] next = new StageType[1];
        workflow.setDelegate(new RequestWorkflowDelegate() {
            public void didReceiveNextStageTypeToPick(StageType stageType) { next[0] = stageType; }
            public void workflowFailedWithError(RetrofitError error) { }
        });
        workflow.startWorkflow();
        // Waits for the workflow to report its first stage; identifiers set before that point
        // would precede the workflow's start.
        StandIn.await(() -> next[0] != null);
        // The type is set before the location, following the order of the stages being filled.
        workflow.setIdentifierForStageType(new Identifier(type), StageType.TYPE);
        workflow.setIdentifierForStageType(new Identifier(location), StageType.LOCATION);
        return Robolectric.buildActivity(ChooseTime.class).setup().get();
    }
}
