/*
 * Opens the seed user's appointment details from the Appointments list and checks what the screen
 * shows and does. That covers the patient, the confirmation state, the practice and its distance,
 * and the dialogs for phone and address. It also covers a one-hour calendar event, a confirmation
 * that the server keeps, opening a maps app with the full address, and location updates that stop
 * when the screen is destroyed. Location access is granted, and a GPS fix or a maps activity is
 * faked, before the list opens. row and dialogAfterClicking find rows by appointment index and
 * read the dialog a click brings up.
 */
package com.seltalia.patientreach.activity;

import static com.seltalia.patientreach.activity.AppointmentsTest.tap;
import static com.seltalia.patientreach.StandIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.model.Appointment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppointmentDetailsTest {
    @Test
    public void detailsShowTheVisitAndConfirmingSticks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.80);
        here.setLongitude(-89.65);
        // A last known GPS fix is set so the screen has a position to measure the practice
        // distance from.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ListView list = AppointmentsTest.open().findViewById(R.id.appointments);
        tap(list, row(list, 302));
        AppointmentDetails details = StandIn.awaitStarted(AppointmentDetails.class);
        assertEquals("Ann Lee", text(details, R.id.patient));
        assertEquals("Unconfirmed", text(details, R.id.confirmation_text));
        assertEquals("Riverside Family Practice\n1.4 miles, Springfield", text(details, R.id.address_text));
        assertEquals("(555) 555-0100", dialogAfterClicking(details, R.id.phone));
        assertTrue(dialogAfterClicking(details, R.id.address).startsWith("100 Main Street"));

        details.findViewById(R.id.add_to_calendar).performClick();
        Intent event = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Riverside Family Practice", event.getStringExtra(CalendarContract.Events.TITLE));
        // End minus begin of 3600000 ms means the event spans one hour.
        assertEquals(3600000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        details.findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm button disappearing marks the confirmation as done; the network answer is
        // awaited through the main looper.
        StandIn.await(() -> details.findViewById(R.id.confirm_button).getVisibility() == View.GONE);
        assertEquals("Confirmed", text(details, R.id.confirmation_text));
        // A new Appointments screen reloads the list, so isConfirmed below shows that the
        // confirmation was stored and not only displayed.
        ListView again = Robolectric.buildActivity(Appointments.class).setup().get().findViewById(R.id.appointments);
        // Waiting for a position above 0 skips both -1, meaning not found, and the header row at
        // 0.
        StandIn.await(() -> row(again, 302) > 0);
        assertTrue(((Appointment) again.getAdapter().getItem(row(again, 302))).isConfirmed());
    }

    @Test
    public void mapsGetTheWholeAddressAndLocationUpdatesEndWithTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        // With this filter, a geo VIEW intent resolves to the registered activity, so the maps
        // choice has somewhere to go.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        ListView list = AppointmentsTest.open().findViewById(R.id.appointments);
        tap(list, row(list, 303));
        AppointmentDetails details = StandIn.awaitStarted(AppointmentDetails.class);
        assertEquals("2400 North Avenue\nSuite #5\nSpringfield, IL 62702", dialogAfterClicking(details, R.id.address));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The data is a geo URI with position 0,0 and the unencoded multi-line address as its
        // query.
        assertEquals("0,0?q=2400 North Avenue\nSuite #5\nSpringfield, IL 62702", shadowOf(details).getNextStartedActivity().getData().getSchemeSpecificPart());

        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // One listener is registered while the first details screen is live.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
        ActivityController<AppointmentDetails> again = Robolectric.buildActivity(AppointmentDetails.class, details.getIntent()).setup();
        again.pause().stop().restart().resume();
        // A second details screen adds its own listener, and its restart and resume keep it at one
        // listener instead of adding another.
        assertEquals(2, shadowOf(gps).getLocationUpdateListeners().size());
        again.pause().stop().destroy();
        // Destroying the second screen removes only its own listener; the first screen's listener
        // remains.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
    }

    private static int row(ListView list, int apptIdx) {
        // Relies on each row's item id being its apptIdx. Returns -1 when no row has it.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == apptIdx)
                return i;
        return -1;
    }

    private static String dialogAfterClicking(AppointmentDetails details, int id) {
        details.findViewById(id).performClick();
        // Idles the main looper so the click's dialog is showing before it is read as the latest
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
