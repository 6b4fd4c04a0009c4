/*
 * Builds reminder notifications for upcoming appointments across every practice the user belongs
 * to. onHandleIntent logs in with the saved credentials. A successful onLoginComplete creates a
 * fresh list, resets the index and starts checkNextSubscriber, whose fetch callbacks add
 * reminders, advance currentSubscriberIdx and call it again, so practices are fetched one after
 * another. When the index passes the last practice, scheduleNotifications hands the list to the
 * application object and empties it. The list and index are shared by these callbacks, so
 * onLoginComplete must run before checkNextSubscriber.
 */
package com.seltalia.patientreach.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.seltalia.Controllers.LoginCompleteDelegate;
import com.seltalia.Controllers.LoginController;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.Appointments;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.Appointment;
import com.seltalia.patientreach.model.Subscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppointmentPollingService extends IntentService implements LoginCompleteDelegate{

    /**
     * Position in the user's subscriber list of the practice being fetched. Both fetch callbacks
     * advance it, so a failed fetch moves on to the next practice instead of ending the walk.
     */
    protected int currentSubscriberIdx = 0;

    /**
     * Reminders gathered over one walk. It is created in onLoginComplete and cleared after the
     * hand-off, so it stays null until the first successful login.
     */
    protected ArrayList<AppointmentToNotify> notificationsToSchedule;

    public static final int APPOINTMENT_REMINDER_TYPE = 11;

    public AppointmentPollingService() {
        super(AppointmentPollingService.class.getSimpleName());
    }

    /**
     * Builds the notification for one reminder and wraps it with the appointment id, confirmation
     * flag and fire time. Nothing is shown here; the caller only collects the result.
     */
    protected AppointmentToNotify buildNotificationForAppointment(Appointment appointment, DateTime fireDate) {
        // Create notification to display
        NotificationCompat.Builder noteBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notify_status)
                .setContentTitle(getString(R.string.appointment_reminder))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        String blurb = "";
        // Get the message based on confirmed status as there's different text for each.
        Subscriber sub = UserInformation.userInfo().subscriberFromSubscriberIdx(appointment.getSubscriberIdx());
        // Both texts take the same three arguments (the user's first name, the practice name and
        // the appointment date string); only the format resource differs.
        if (appointment.isConfirmed()) {
            blurb = String.format(getString(R.string.confirmed_notification_blurb),
                    UserInformation.userInfo().getApiUser().getFirstName(),
                    sub.getPracticeName(),
                    appointment.getAppointmentDateString());
        } else {
            blurb = String.format(getString(R.string.unconfirmed_notification_blurb),
                    UserInformation.userInfo().getApiUser().getFirstName(),
                    sub.getPracticeName(),
                    appointment.getAppointmentDateString());
        }

        // The same text is both the collapsed content and the expanded big-text body, so the full
        // reminder can be read when the notification is expanded.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        noteBuilder.setContentText(blurb);
        bigStyle.bigText(blurb);
        noteBuilder.setStyle(bigStyle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            noteBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            noteBuilder.setCategory(NotificationCompat.CATEGORY_EVENT);
        }

        // Creates an explicit intent for an Activity in your app
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Tapping the reminder opens the Appointments screen for this appointment's practice, with
        // its parent stack behind it so Back goes up through the app.
        Intent resultIntent = new Intent(this, Appointments.class);
        resultIntent.putExtra("subscriberIdx", appointment.getSubscriberIdx());

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntentWithParentStack(resultIntent);

        // The appointment id as request code keeps each reminder's subscriberIdx extra apart.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(appointment.getApptIdx(),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        noteBuilder.setContentIntent(resultPendingIntent);

        Notification note = noteBuilder.build();

        AppointmentToNotify appointmentToNotify = new AppointmentToNotify(note);
        appointmentToNotify.setAppointmentIdx(appointment.getApptIdx());
        appointmentToNotify.setConfirmed(appointment.isConfirmed());
        appointmentToNotify.setFireDate(fireDate);

        return appointmentToNotify;
    }

    /**
     * Either finishes the walk or fetches the appointments of the practice at
     * currentSubscriberIdx. The walk advances only through the callbacks calling back in here.
     * With an empty subscriber list, the first call schedules an empty list at once.
     */
    protected void checkNextSubscriber() {
        if (currentSubscriberIdx >= UserInformation.userInfo().getSubscribers().size()) {
            // Once each subscriber has been checked, schedule the collected notifications.
            scheduleNotifications();
        } else {
            Subscriber sub = UserInformation.userInfo().getSubscribers().get(currentSubscriberIdx);

            PatientReachAPI.getInstance().getAppointments(UserInformation.userInfo().getApiUser().getApiUserIdx(), sub.getSubscriberIdx(), new Callback<List<Appointment>>() {
                @Override
                public void success(List<Appointment> appointments, Response response) {
                    // Each appointment can give up to two reminders, at two days and at seven days
                    // before it. Example: an unconfirmed appointment ten days away gets reminders
                    // eight and three days from now. A confirmed one five days away gets only the
                    // three-day reminder, because its seven-day mark is already past and confirmed
                    // appointments never get that reminder.
                    for (Appointment appt : appointments) {
                        DateTime apptDate = appt.getTime();
                        if (apptDate != null) {
                            // Set notifications for two days before.
                            DateTime reminderDate = apptDate.minusDays(2);
                            if (reminderDate.isAfterNow()) {
                                AppointmentToNotify n = buildNotificationForAppointment(appt, reminderDate);
                                notificationsToSchedule.add(n);
                            }

                            // And for 1 week out if not confirmed.
                            reminderDate = apptDate.minusDays(7);
                            if (reminderDate.isAfterNow()) {
                                if (!appt.isConfirmed()) {
                                    AppointmentToNotify n = buildNotificationForAppointment(appt, reminderDate);
                                    notificationsToSchedule.add(n);
                                }
                            }
                        }
                    }

                    // The index advances only after this practice's reminders are added, and then
                    // the next fetch starts.
                    AppointmentPollingService.this.currentSubscriberIdx++;
                    AppointmentPollingService.this.checkNextSubscriber();
                }

                @Override
                public void failure(final RetrofitError error) {
                    // The anonymous map fills itself in its initializer. Username and error are
                    // left out when null rather than logged as empty.
                    FlurryAgent.logEvent(CommonHelpers.kFlurryAppointmentNotificationFetchFailure, new HashMap<String, String>() {{
                        if (UserInformation.userInfo().getApiUser().getUserName() != null) {
                            put("username", UserInformation.userInfo().getApiUser().getUserName());
                        }
                        if (error != null) {
                            put("error", error.getLocalizedMessage());
                        }
                    }});
                    // A failed fetch still advances, so the remaining practices are checked and
                    // the reminders collected so far still get scheduled.
                    AppointmentPollingService.this.currentSubscriberIdx++;
                    AppointmentPollingService.this.checkNextSubscriber();
                }
            });
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no saved credentials, or with either one null, this start does nothing and no
        // reminders are rebuilt.
        if (CommonHelpers.userCredentialsAvailable()) {
            String uname = CommonHelpers.getSavedUsername();
            String pwd = CommonHelpers.getSavedPassword();
            if (uname != null && pwd != null) {
                LoginController.getInstance().login(uname, pwd, this);
            }
        }
    }

    @Override
    public void onLoginComplete(boolean success, RetrofitError error, final String errorMessageContext) {
        // On a failed login only the event is logged; no fetching or scheduling happens.
        if (!success) {
            FlurryAgent.logEvent(CommonHelpers.kFlurryAppointmentNotificationLoginFailure, new HashMap<String, String>() {{
                if (UserInformation.userInfo().getApiUser().getUserName() != null) {
                    put("username", UserInformation.userInfo().getApiUser().getUserName());
                }
                if (errorMessageContext != null) {
                    put("error", errorMessageContext);
                }
            }});
            return;
        }

        // A fresh list and a zero index make each successful login start the walk from the first
        // practice.
        notificationsToSchedule = new ArrayList<AppointmentToNotify>();
        currentSubscriberIdx = 0;
        checkNextSubscriber();
    }

    @Override
    public void onLoginNotVerified() {

    }

    /**
     * The same list object is passed and then cleared, so the application has to read or copy the
     * reminders during the call; a reference kept to the list would end up empty.
     */
    protected void scheduleNotifications() {
        ((PatientReach)getApplication()).scheduleNotificationsToDisplay(notificationsToSchedule);
        notificationsToSchedule.clear();
    }
}
