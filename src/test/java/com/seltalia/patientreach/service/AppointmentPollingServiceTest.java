/*
 * Runs AppointmentPollingService under Robolectric after StandIn.start and StandIn.saveSeedUser
 * and checks the reminders it builds: which appointments get one, when each fires, what the posted
 * notification says and opens, and how confirming an appointment drops its week-ahead reminder.
 * Recording copies notificationsToSchedule each time scheduleNotifications runs, and poll() runs
 * the service once and groups those copies by appointment index. poll() waits until at least one
 * reminder is recorded, so each test needs due appointments before calling it.
 */
package com.seltalia.patientreach.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.Appointments;
import com.seltalia.patientreach.activity.PracticeHome;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class AppointmentPollingServiceTest {
    /** The service as the app runs it, keeping a copy of what it hands over for scheduling. */
    public static class Recording extends AppointmentPollingService {
        /**
         * Filled when the service schedules, which can come after onHandleIntent has returned;
         * poll() therefore waits for it to become non-empty before reading it.
         */
        final List<AppointmentToNotify> scheduled = new ArrayList<>();

        @Override
        protected void scheduleNotifications() {
            // Copied before calling super, so the recorded list is exactly what was handed over
            // for scheduling.
            scheduled.addAll(notificationsToSchedule);
            super.scheduleNotifications();
        }
    }

    @Test
    public void savedCredentialsStartThePollAndAPostedReminderOpensItsPracticesAppointments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user is saved before app.onCreate runs, and the assertion then expects the polling
        // service to be the next service started.
        StandIn.start();
        StandIn.saveSeedUser();
        app.onCreate();
        assertEquals(AppointmentPollingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each reminder task for appointment 303 is run at once instead of waiting for its fire
        // date.
        for (AppointmentToNotify reminder : poll().get(303))
            new DisplayAppointmentTimerTask(reminder, manager).run();
        // The notification is looked up by id 303, the appointment index.
        Notification posted = shadowOf(manager).getNotification(303);
        assertEquals("Appointment Reminder", posted.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("your appointment with Riverside Family Practice on "));
        // The tap opens a back stack: PracticeHome underneath, Appointments on top.
        Intent[] opens = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(PracticeHome.class.getName(), opens[0].getComponent().getClassName());
        assertEquals(Appointments.class.getName(), opens[1].getComponent().getClassName());
        // With the current subscriber cleared, Appointments has to restore subscriber 1 from its
        // intent alone.
        UserInformation.userInfo().setCurrentSubscriber(null);
        Robolectric.buildActivity(Appointments.class, opens[1]).setup();
        assertEquals(1, UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx());
    }

    @Test
    public void remindersComeTwoDaysAheadAndAWeekAheadUntilConfirmed() throws Exception {
        StandIn.start();
        StandIn.saveSeedUser();
        Map<Integer, List<AppointmentToNotify>> reminders = poll();
        // Appointment 301 lies 30 days in the past, so it gets no reminder.
        assertFalse(reminders.containsKey(301));
        // The seed appointments are 302 three days ahead at 13:00 and 303 twenty days ahead at
        // 14:00, practice time.
        DateTime soon = seedTime(3, 13), later = seedTime(20, 14);
        // For 302 the week-ahead reminder would fall on 3 − 7 = 4 days ago, so only the two-day
        // one remains; 303 at 20 days gets both, the two-day reminder listed first.
        assertEquals(1, reminders.get(302).size());
        assertEquals(soon.minusDays(2), reminders.get(302).get(0).getFireDate());
        assertEquals(2, reminders.get(303).size());
        assertEquals(later.minusDays(2), reminders.get(303).get(0).getFireDate());
        assertEquals(later.minusDays(7), reminders.get(303).get(1).getFireDate());
        // Two appointments must not share one PendingIntent, so each notice opens its own
        // appointment.
        assertNotEquals(reminders.get(302).get(0).getNotification().contentIntent, reminders.get(303).get(0).getNotification().contentIntent);

        boolean[] confirmed = new boolean[1];
        PatientReachAPI.getInstance().confirmAppointment(UserInformation.userInfo().getApiUser().getApiUserIdx(), 303, new Callback<Void>() {
            public void success(Void v, Response response) { confirmed[0] = true; }
            public void failure(RetrofitError error) { }
        });
        // The confirm callback arrives asynchronously, so the next poll waits until it has
        // succeeded.
        StandIn.await(() -> confirmed[0]);
        // Once 303 is confirmed, one reminder remains for it, in line with the test name: the
        // week-ahead one is only made until confirmation.
        assertEquals(1, poll().get(303).size());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // With the saved password cleared, running a reminder task posts nothing.
        CommonHelpers.setPassword(null);
        new DisplayAppointmentTimerTask(reminders.get(302).get(0), manager).run();
        assertEquals(0, shadowOf(manager).size());
    }

    /** Runs the service once and returns the reminders it built, by appointment. */
    private static Map<Integer, List<AppointmentToNotify>> poll() throws Exception {
        // create() gives a created service whose onHandleIntent is then called directly on the
        // test thread.
        Recording service = Robolectric.buildIntentService(Recording.class).create().get();
        service.onHandleIntent(new Intent());
        // Reminders are handed over only after the appointments arrive, so this waits until at
        // least one has been recorded.
        StandIn.await(() -> !service.scheduled.isEmpty());
        Map<Integer, List<AppointmentToNotify>> byAppointment = new HashMap<>();
        for (AppointmentToNotify reminder : service.scheduled) {
            if (!byAppointment.containsKey(reminder.getAppointmentIdx()))
                byAppointment.put(reminder.getAppointmentIdx(), new ArrayList<AppointmentToNotify>());
            byAppointment.get(reminder.getAppointmentIdx()).add(reminder);
        }
        return byAppointment;
    }

    /** A seed appointment's time (that many days from today at that hour, at the practice), seen on the device. */
    private static DateTime seedTime(int days, int hour) {
        // Joda's DateTime equals also compares zones, so the Chicago time is moved to the device
        // zone to compare equal with getFireDate; seedTime(3, 13) is 13:00 on the third day after
        // today's Chicago date.
        return new DateTime(DateTimeZone.forID("America/Chicago")).withTimeAtStartOfDay().plusDays(days).withHourOfDay(hour).withZone(DateTimeZone.getDefault());
    }
}
