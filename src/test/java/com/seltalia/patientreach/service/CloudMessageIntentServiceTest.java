/*
 * Exercises push delivery end to end under Robolectric: receive() broadcasts a push as the push
 * service would and returns the service start it triggers, take() feeds those intents to
 * CloudMessageIntentService on one daemon thread, and the tests then wait for notices, dialogs or
 * refreshed lists. With the process in the background a push posts a notification whose tap opens
 * the message threads or the payment screen; in front it raises a dialog instead. The wake lock
 * taken when a push arrives is expected to be released on each path, including pushes of other
 * types or for other users, which end without any notice.
 */
package com.seltalia.patientreach.service;

import static com.seltalia.patientreach.StandIn.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.activity.MakePayment;
import com.seltalia.patientreach.activity.PracticeHome;
import com.seltalia.patientreach.activity.SecureMessageThreadList;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CloudMessageIntentServiceTest {
    /** Delivers a push as the push service does; returns the intent the receiver starts the service with. */
    static Intent receive(int type, int user) {
        Application app = RuntimeEnvironment.getApplication();
        // The push fields travel as string extras, so the numbers are joined to "" instead of
        // being put as ints; the category names the app's package so the app's receiver matches.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("msgTypeIdx", "" + type).putExtra("subscriberIdx", "1").putExtra("apiUserIdx", "" + user)
                .putExtra("alert", "Alert " + type));
        // Broadcasts are delivered on the main looper; idling it runs the receiver so the service
        // start it makes can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services rather than running them, so the intent is handed
        // back for take().
        return shadowOf(app).getNextStartedService();
    }

    /** Has a service take the pushes one after another on a thread of its own, as its worker thread does. */
    static void take(Intent... pushes) {
        CloudMessageIntentService service = Robolectric.buildIntentService(CloudMessageIntentService.class).create().get();
        // One thread handles the pushes in order, as a single worker would; as a daemon it cannot
        // keep the JVM alive if a push never finishes.
        Thread worker = new Thread(() -> { for (Intent p : pushes) service.onHandleIntent(p); });
        worker.setDaemon(true);
        worker.start();
    }

    /** Delivers a push, then runs the service the receiver starts. */
    static void push(int type, int user) throws Exception {
        take(receive(type, user));
    }

    /** Puts the app's process in the background, where pushes post notices. */
    static void toBackground(Context app) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // The process list the app reads then shows this process as cached rather than in the
        // foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    static NotificationManager notices() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void signIn() throws Exception {
        StandIn.saveSeedUser();
        StandIn.signIn();
    }

    /** Waits for the push's dialog with that title and presses a button. */
    static void answer(String title, int button) throws Exception {
        // Polls because the dialog shows up some time after the push is taken, and an earlier
        // dialog with another title may still be the latest.
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void inTheBackgroundPushesPostNoticesOpeningTheThreadsOrPayments() throws Exception {
        signIn();
        // The started PracticeHome serves here only as the Context for the process list.
        toBackground(StandIn.awaitStarted(PracticeHome.class));

        // Type 28 gives "New Secure Message" and type 29 "Payment Reminder"; the notification id
        // equals the type.
        push(28, 100);
        StandIn.await(() -> notices().getActiveNotifications().length == 1);
        Notification message = shadowOf(notices()).getNotification(28);
        assertEquals("New Secure Message", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alert 28", message.extras.getString(Notification.EXTRA_TEXT));
        // The wake lock from the push must already be released once the notice is posted.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        message.contentIntent.send();
        SecureMessageThreadList threads = StandIn.awaitStarted(SecureMessageThreadList.class);
        // The list must load at least one thread, so the tap led to a working thread list, not
        // just an empty screen.
        StandIn.await(() -> ((ListView) threads.findViewById(R.id.threads)).getAdapter().getCount() > 0);

        push(29, 100);
        StandIn.await(() -> shadowOf(notices()).getNotification(29) != null);
        Notification payment = shadowOf(notices()).getNotification(29);
        assertEquals("Payment Reminder", payment.extras.getString(Notification.EXTRA_TITLE));
        Intent[] opens = shadowOf(payment.contentIntent).getSavedIntents();
        // The payment screen is the last intent in the stack, and it carries the practice index 1
        // from the push.
        Intent pay = opens[opens.length - 1];
        assertEquals(MakePayment.class.getName(), pay.getComponent().getClassName());
        assertEquals(1, pay.getIntExtra("subscriberIdx", 0));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPushArrivingWhileTheLastOneLogsInWaitsForItsTurn() throws Exception {
        signIn();
        toBackground(StandIn.awaitStarted(PracticeHome.class));
        // The first push's wake lock is captured before the second push takes another, so the
        // final check concerns the first lock.
        Intent first = receive(28, 100);
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        // Both intents run on one worker, so the second push waits until the first has finished.
        take(first, receive(29, 100));
        StandIn.await(() -> shadowOf(notices()).getNotification(28) != null && shadowOf(notices()).getNotification(29) != null);
        // Notice 28 keeps its own text, so the second push did not replace the first.
        assertEquals("Alert 28", shadowOf(notices()).getNotification(28).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(firstLock.isHeld());
    }

    @Test
    public void inFrontPushesAskToSwitchOrRefreshTheThreadList() throws Exception {
        signIn();
        push(28, 100);
        // The negative button is pressed on the dialog that names the practice, and PracticeHome
        // is then awaited; the next push's dialog carries the shorter title.
        answer("New Message from Riverside Family Practice", DialogInterface.BUTTON_NEGATIVE);
        StandIn.awaitStarted(PracticeHome.class);
        push(28, 100);
        // The positive button switches to the thread list.
        answer("New Message", DialogInterface.BUTTON_POSITIVE);
        SecureMessageThreadList threads = StandIn.awaitStarted(SecureMessageThreadList.class);
        ListView rows = threads.findViewById(R.id.threads);
        StandIn.await(() -> rows.getAdapter().getCount() > 0);
        // nanoTime makes the reply text unique, so the last check cannot pass on an older preview.
        String reply = "Reply " + System.nanoTime();
        // Has the server add a reply from the practice to the first thread through its
        // /standin/reply route.
        call("POST", "/standin/reply?thread=" + rows.getAdapter().getItemId(0), reply);
        // With the thread list in front, no dialog is answered; the wait passes once row 0
        // previews the new reply.
        push(28, 100);
        StandIn.await(() -> reply.equals(((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.message_preview)).getText().toString()));
    }

    @Test
    public void otherTypesAndOtherUsersEndWithoutNoticeAndReleaseTheWakeLock() throws Exception {
        signIn();
        // An unhandled type (30) and a push for another user (999) must each finish without a
        // notice.
        for (int[] p : new int[][]{{30, 100}, {28, 999}}) {
            push(p[0], p[1]);
            // Waiting for each lock to be released before the next push ties every release to its
            // own push.
            StandIn.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        assertEquals(0, notices().getActiveNotifications().length);
    }
}
