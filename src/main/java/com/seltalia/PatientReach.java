/*
 * Sets up app-wide state when the process starts and tracks whether the user has left the app
 * between screens. onCreate stores the context that getAppContext hands to static helpers,
 * configures the image loader, and starts the appointment polling service when saved credentials
 * can be read. startActivityTransitionTimer and stopActivityTransitionTimer bracket a screen
 * change, and a missing stop marks wasInBackground. Reminders run on one daemon timer, which each
 * new schedule replaces.
 */
package com.seltalia;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.service.AppointmentPollingService;
import com.seltalia.patientreach.service.AppointmentToNotify;
import com.seltalia.patientreach.service.DisplayAppointmentTimerTask;
import com.seltalia.patientreach.support.AuthUrlConnectionImageDownloader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Application: global context, image loader set-up, background detection between screens and the
 * in-process appointment reminder timer.
 */
public class PatientReach extends Application {

    private static final long MAX_ACTIVITY_TRANSITION_MS = 2000;

    /**
     * Null until onCreate runs, so anything calling getAppContext earlier gets null.
     */
    private static Context context;

    /**
     * True once no screen resumed within MAX_ACTIVITY_TRANSITION_MS of a pause.
     */
    public volatile boolean wasInBackground;

    private volatile boolean ignoreTransition;
    private Timer transitionTimer;
    private Timer notificationTimer;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new AuthUrlConnectionImageDownloader(this))
                .defaultDisplayImageOptions(CommonHelpers.displayImageOptions())
                .build());
        // userCredentialsAvailable decrypts the saved password, so an unreadable one also keeps
        // the service from starting.
        if (CommonHelpers.userCredentialsAvailable())
            startService(new Intent(this, AppointmentPollingService.class));
    }

    /**
     * Marks the next screen change as app-internal (camera, pattern screen, ...), so it does not
     * count as going to the background.
     */
    public void setActivityIgnoreTransitionTime() {
        ignoreTransition = true;
    }

    public void startActivityTransitionTimer() {
        // The task runs on the timer's own thread, which is why both flags are volatile.
        transitionTimer = new Timer(true);
        transitionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A flagged transition is used up once: the flag is cleared and this one pause is
                // not counted.
                if (ignoreTransition)
                    ignoreTransition = false;
                else
                    wasInBackground = true;
            }
        }, MAX_ACTIVITY_TRANSITION_MS);
    }

    public void stopActivityTransitionTimer() {
        if (transitionTimer != null)
            transitionTimer.cancel();
        // Because this resets wasInBackground, callers must read it before calling stop, or it
        // always reads false.
        wasInBackground = false;
        ignoreTransition = false;
    }

    /**
     * Replaces every reminder scheduled before with the given ones (the list is copied).
     */
    public synchronized void scheduleNotificationsToDisplay(ArrayList<AppointmentToNotify> notifications) {
        // Cancelling drops every task still waiting on the old timer.
        if (notificationTimer != null)
            notificationTimer.cancel();
        notificationTimer = new Timer(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Timer.schedule runs a task at once when its date is already past, so overdue reminders
        // show immediately.
        for (AppointmentToNotify notification : new ArrayList<AppointmentToNotify>(notifications))
            notificationTimer.schedule(new DisplayAppointmentTimerTask(notification, manager), notification.getFireDate().toDate());
    }
}
