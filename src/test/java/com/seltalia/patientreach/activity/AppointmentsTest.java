/*
 * Checks the seed user's Appointments list: upcoming visits come soonest first, then past ones
 * newest first. It also checks that an unknown practice index leads back to the practice home.
 * open, launch and tap are shared with the other screen tests for reaching the list and tapping
 * rows as a finger would.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.model.Appointment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
    @Test
    public void listsUpcomingSoonestFirstThenPastNewestFirst() throws Exception {
        ListAdapter rows = ((ListView) open().findViewById(R.id.appointments)).getAdapter();
        // Position 0 holds no appointment; a later null item marks where past visits begin.
        assertNull(rows.getItem(0));
        boolean past = false;
        DateTime previous = null;
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i < rows.getCount(); i++) {
            Appointment a = (Appointment) rows.getItem(i);
            if (a == null) {
                past = true;
                // Order is checked within each group only, so the comparison restarts after the
                // separator.
                previous = null;
                continue;
            }
            ids.add(a.getApptIdx());
            assertEquals(past, a.getTime().isBeforeNow());
            // Upcoming times must not go backwards, though equal times pass; past times must each
            // be strictly earlier than the one before.
            assertTrue(previous == null || past == a.getTime().isBefore(previous));
            previous = a.getTime();
        }
        assertTrue(past);
        assertTrue(ids.containsAll(Arrays.asList(301, 302, 303)));
    }

    @Test
    public void unknownPracticeAsksAndGoesBackToPracticeHome() throws Exception {
        open();
        // subscriberIdx 99 is not among the user's practices, so the screen must answer with the
        // missing-practice dialog.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), Appointments.class).putExtra("subscriberIdx", 99);
        Robolectric.buildActivity(Appointments.class, push).create();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.missing_practice_blurb), shadowOf(dialog).getMessage().toString());
        dialog.cancel();
        StandIn.awaitStarted(PracticeHome.class);
    }

    /** The seed user's Appointments, opened from the launcher; waits for the list. */
    static Appointments open() throws Exception {
        StandIn.start();
        StandIn.saveSeedUser();
        Appointments screen = launch();
        // The list stays empty until the server answers, so waiting for any item avoids reading it
        // too early.
        StandIn.await(() -> ((ListView) screen.findViewById(R.id.appointments)).getAdapter().getCount() > 0);
        return screen;
    }

    /** Launcher with saved credentials, auto-login, Practice home, then its Appointments row. */
    static Appointments launch() throws Exception {
        StandIn.signIn();
        StandIn.awaitStarted(PracticeHome.class).findViewById(R.id.textViewAppointments).performClick();
        return StandIn.awaitStarted(Appointments.class);
    }

    /** Taps the row at that position as a finger would (disabled rows ignore it). */
    static void tap(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so the position is made relative to that
        // row.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sending up 50 ms after down stays well under the long-press timeout, so the pair counts
        // as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // The list runs the click through delayed messages, so the looper is advanced by one
        // second to let them run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
