/*
 * Turns a push message into a user-facing alert for secure messages or payment reminders.
 * onHandleIntent parses the extras into fields and drops the push when no credentials are saved or
 * the apiUserIdx differs; otherwise it logs in and blocks the worker thread on pushEnded.
 * onLoginComplete checks the practice with subscriberExists, then dispatches by type to
 * checkForMessaging or checkForBalance. These call alertUser only when the practice has messaging
 * enabled or a positive balance. alertUser posts a system notification when the app is not in the
 * foreground; otherwise it refreshes the top activity or shows a navigation dialog on it.
 */
package com.seltalia.patientreach.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.seltalia.Controllers.LoginCompleteDelegate;
import com.seltalia.Controllers.LoginController;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.MakePayment;
import com.seltalia.patientreach.activity.PracticeSelection;
import com.seltalia.patientreach.activity.SecureMessageThreadList;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.PaymentSummary;
import com.seltalia.patientreach.model.Subscriber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles one push: parses its extras, logs in again with saved credentials, checks the push
 * belongs to this user and a known practice, then shows a notification, dialog or refresh
 * depending on app state. Every path must end in completeWakefulIntent, and every path after the
 * login also in releasing pushEnded.
 */
public class CloudMessageIntentService extends IntentService implements LoginCompleteDelegate {
    /**
     * Type codes are compared with the parsed msgTypeIdx extra. They are also the notification
     * ids, so a new push of one type replaces the earlier notification of that type.
     */
    public static final int SECURE_MESSAGE_TYPE = 28;
    public static final int PAYMENT_REMINDER_TYPE = 29;

    /**
     * These fields hold the current push between onHandleIntent and the login callbacks; each new
     * push overwrites them.
     */
    private int messageType;
    private int subscriberIdx;
    private String message;
    private Intent intent;
    /**
     * Released when a push that went on to log in has ended, so the next push waits for it.
     */
    private final Semaphore pushEnded = new Semaphore(0);

    /**
     * Set by subscriberExists to the matching practice. It is read later for the messaging flag
     * and the dialog title.
     */
    Subscriber subscriber = null;

    public CloudMessageIntentService() {
        super(CloudMessageIntentService.class.getSimpleName());
    }

    /**
     * Runs on the IntentService worker thread, one push at a time. It returns only once the push
     * has ended or was dropped early.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        this.intent = intent;

        // Parse out the various parameters of the request.
        Bundle values = intent.getExtras();
        // Missing extras read as empty strings and become 0. Example: "28" parses to 28, a secure
        // message. A push with no msgTypeIdx gets 0, matches no type and ends after login in the
        // last branch of onLoginComplete. A non-numeric value makes parseInt throw
        // NumberFormatException.
        String rawType = values.getString("msgTypeIdx", "");
        messageType = 0;
        if (!rawType.isEmpty()) {
            messageType = Integer.parseInt(rawType);
        }
        String rawIdx = values.getString("subscriberIdx", "");
        subscriberIdx = 0;
        if (!rawIdx.isEmpty()) {
            subscriberIdx = Integer.parseInt(rawIdx);
        }
        // A missing apiUserIdx stays 0, so the user check below passes only if the saved user's id
        // is also 0.
        int apiUserIdx = 0;
        rawIdx = values.getString("apiUserIdx", "");
        if (!rawIdx.isEmpty()) {
            apiUserIdx = Integer.parseInt(rawIdx);
        }

        // The alert text becomes the notification body; it is empty when the extra is absent.
        message = values.getString("alert", "");

        // Get out if we're not logged in, or if the push is for an apiUserIdx other than
        // the one currently saved.
        if (!CommonHelpers.userCredentialsAvailable()) {
            // Early exits release the wake lock but not pushEnded, because nothing waits on the
            // semaphore before login has started.
            CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
            return;
        } else if (apiUserIdx != UserInformation.userInfo().getApiUser().getApiUserIdx()) {
            CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        // Log in with the saved credentials.
        String uname = CommonHelpers.getSavedUsername();
        String pwd = CommonHelpers.getSavedPassword();
        if (uname != null && pwd != null) {
            // login answers through onLoginComplete or onLoginNotVerified, and every path from
            // there releases pushEnded once. A missing release would block this thread for good,
            // and an extra one would let a later push pass without waiting.
            LoginController.getInstance().login(uname, pwd, this);
            // The login and the steps after it answer on the main thread. The next push is taken
            // only once this one has ended, so it cannot overwrite the fields they read.
            pushEnded.acquireUninterruptibly();
        } else {
            // With a null username or password no login is tried, so the worker does not block and
            // only the wake lock is released.
            CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    // Depending on our app/foreground state and the type of alert, either:
    // * Refresh the relevant activity.
    // * Ask users whether to navigate to the activity.
    // * Alert users with a notification.
    protected void alertUser() {
        // Example: with the app in the background, type 29 posts a payment notification at default
        // priority with no category, and type 28 posts a high-priority secure message
        // notification.
        if (!isProcessInForeground()) {
            if (messageType == SECURE_MESSAGE_TYPE) {
                PendingIntent resultPendingIntent = intentForSecureMessages();

                // The tagged flag adds the message category on Lollipop and later.
                sendNotification(getString(R.string.new_secure_message),
                        message,
                        SECURE_MESSAGE_TYPE,
                        resultPendingIntent,
                        Notification.PRIORITY_HIGH,
                        true);
            } else if (messageType == PAYMENT_REMINDER_TYPE) {
                PendingIntent resultPendingIntent = intentForPayments();

                sendNotification(getString(R.string.payment_reminder),
                        message,
                        PAYMENT_REMINDER_TYPE,
                        resultPendingIntent,
                        Notification.PRIORITY_DEFAULT,
                        false);
            }
        } else {
            Subscriber currentSubscriber = UserInformation.userInfo().getCurrentSubscriber();
            Activity activity = BaseActivity.getTopActivity();

            // Being on the practice picker forces the cross-practice dialog even when the current
            // practice matches.
            boolean isOnPracticeSelection = (activity != null && activity instanceof PracticeSelection);

            // The cross-practice dialog is chosen when no practice is current, the current one
            // differs from the push's, or the user is on the picker. Example: with current
            // practice 4 and a push for 7, the dialog offers to open practice 7's screen.
            if (!(currentSubscriber != null && currentSubscriber.getSubscriberIdx() == subscriberIdx) || isOnPracticeSelection) {
                // If we're outside the correct practice, ask if they want to launch into it.
                showCrossNavigationDialog(subscriber, messageType);
            } else {
                // If we're already at the relevant activity, just refresh it.  Otherwise, ask.
                if (atRelevantActivity()) {
                    refreshRelevantActivity();
                } else {
                    showInNavigationDialog(messageType);
                }
            }
        }
    
        // Every branch reaches this point, including dialogs that returned early for lack of an
        // activity, so the wake lock and pushEnded are released here and nowhere else on this
        // path.
        CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
        pushEnded.release();
    }

    /**
     * Any type other than the two known ones, or a missing top activity, counts as not being at
     * the relevant screen.
     */
    protected boolean atRelevantActivity() {
        Activity activity = BaseActivity.getTopActivity();

        boolean isCorrectActivity = false;

        if (messageType == SECURE_MESSAGE_TYPE) {
            if (activity != null) {
                isCorrectActivity = (activity instanceof SecureMessageThreadList);
            }
        } else if (messageType == PAYMENT_REMINDER_TYPE) {
            if (activity != null) {
                isCorrectActivity = (activity instanceof MakePayment);
            }
        }

        return isCorrectActivity;
    }

    /**
     * Asks the API for the payment summary of the push's practice. Only an adjusted balance above
     * zero alerts the user, so a balance of 0 or a credit ends the push silently. A failed request
     * is logged and also ends the push.
     */
    protected void checkForBalance() {
        PatientReachAPI.getInstance().getPayments(subscriberIdx,
                UserInformation.userInfo().getApiUser().getApiUserIdx(),
                new Callback<PaymentSummary>() {
                    @Override
                    public void success(PaymentSummary paymentSummary, Response response) {
                        if (paymentSummary.getAdjAmtBalance() > 0) {
                            // Notify if there's a balance.
                            alertUser();
                        } else {
                            CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
                            pushEnded.release();
                        }
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                        FlurryAgent.logEvent(CommonHelpers.kFlurryGCMBalanceCheckFailure, new HashMap<String, String>() {{
                            if (UserInformation.userInfo().getApiUser().getUserName() != null) {
                                put("username", UserInformation.userInfo().getApiUser().getUserName());
                            }
                            if (error != null) {
                                put("error", error.getLocalizedMessage());
                            }
                        }});
                        CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
                        pushEnded.release();
                    }
                });
    }

    /**
     * Uses the subscriber that subscriberExists found, so it must run after that check.
     */
    protected void checkForMessaging() {
        // If there's secure messaging enabled, alert.  Otherwise, get out.
        if (subscriber.isSecureMsgsEnabled()) {
            alertUser();
        } else {
            CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
            pushEnded.release();
        }
    }

    protected PendingIntent intentForPayments() {
        // Create an interim stack so that the user will return to the correct point for the
        // "back" button.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Opens the payment screen for the push's practice, with its parent stack behind it for
        // Back.
        Intent resultIntent = new Intent(this, MakePayment.class);
        resultIntent.putExtra("subscriberIdx", subscriberIdx);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntentWithParentStack(resultIntent);

        // Both intent builders use request code 0 with FLAG_UPDATE_CURRENT. A matching pending
        // intent already held by the system therefore has its subscriberIdx extra replaced with
        // this push's value.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        return resultPendingIntent;
    }

    protected PendingIntent intentForSecureMessages() {
        // Create an interim stack so that the user will return to the correct point for the
        // "back" button.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        Intent resultIntent = new Intent(this, SecureMessageThreadList.class);
        resultIntent.putExtra("subscriberIdx", subscriberIdx);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntentWithParentStack(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        return resultPendingIntent;
    }

    /**
     * The app counts as foreground only when this process's entry has foreground importance and
     * isRunningService finds no running service in that process. Otherwise the push becomes a
     * system notification.
     */
    protected boolean isProcessInForeground() {
        boolean isForeground = false;

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo rap : processes) {
            if (rap.pid == android.os.Process.myPid() &&
                    rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    !isRunningService(rap.processName)) {
                isForeground = true;
                break;
            }
        }

        return isForeground;
    }

    protected boolean isRunningService(String processName) {
        boolean isRunning = false;

        // A null or empty process name counts as no running service.
        if (processName != null && !processName.isEmpty()) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // 9999 is the largest number of service entries to return. The loop stops at the first
            // entry whose process name matches.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(9999);
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.process.equals(processName)) {
                    return true;
                }
            }
        }

        return isRunning;
    }

    @Override
    public void onLoginComplete(boolean success, RetrofitError error, final String errorMessageContext) {
        // A failed login logs the event and ends the push without alerting.
        if (!success) {
            FlurryAgent.logEvent(CommonHelpers.kFlurryGCMLoginFailure, new HashMap<String, String>() {{
                if (UserInformation.userInfo().getApiUser().getUserName() != null) {
                    put("username", UserInformation.userInfo().getApiUser().getUserName());
                }
                if (error != null) {
                    put("error", error.getLocalizedMessage());
                }
            }});
            CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
            pushEnded.release();
            return;
        }

        // If the push is not for a practice we're a member of, get out.
        if (!subscriberExists()) {
            CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
            pushEnded.release();
            return;
        }

        // Dispatch on msg type.
        if (messageType == SECURE_MESSAGE_TYPE) {
            checkForMessaging();
        } else if (messageType == PAYMENT_REMINDER_TYPE) {
            checkForBalance();
        } else {
            // Unknown types, including 0 from a missing extra, end here with no alert.
            CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
            pushEnded.release();
        }
    }

    @Override
    public void onLoginNotVerified() {
        // An unverified login ends the push with no alert and releases the waiting worker thread.
        CloudMessageBroadcastReceiver.completeWakefulIntent(intent);
        pushEnded.release();
    }

    // If the top activity is the one this push relates to, refresh it.
    protected void refreshRelevantActivity() {
        Activity activity = BaseActivity.getTopActivity();

        if (messageType == SECURE_MESSAGE_TYPE) {
            if (activity != null) {
                if (activity instanceof SecureMessageThreadList) {
                    SecureMessageThreadList msgList = (SecureMessageThreadList)activity;
                    msgList.refresh();
                }
            }
        } else if (messageType == PAYMENT_REMINDER_TYPE) {
            if (activity != null) {
                if (activity instanceof MakePayment) {
                    MakePayment payments = (MakePayment)activity;
                    payments.refresh();
                }
            }
        }
    }

    /**
     * Shows the notification at once. messageType is the notification id, so this replaces any
     * earlier notification of the same type.
     */
    protected void sendNotification(String title, String message, int messageType, PendingIntent pendingIntent, int priority, boolean tagged) {
        // Get a manager instance.
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification to display
        NotificationCompat.Builder noteBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notify_status)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(priority);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        // The big-text style lets a long alert show in full when the notification is expanded.
        bigStyle.bigText(message);
        noteBuilder.setStyle(bigStyle);

        // Tagged notifications get the "msg" category.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            noteBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            if (tagged) {
                noteBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            }
        }

        mNotificationManager.notify(messageType, noteBuilder.build());
    }

    /**
     * Asks whether to open the push's screen for another practice. The title names the practice
     * when it has a non-empty name and is the plain title otherwise. No only dismisses the dialog.
     * Nothing is shown when there is no top activity or the type is unknown.
     */
    protected void showCrossNavigationDialog(Subscriber subscriber, int messageType) {
        final Activity activity = BaseActivity.getTopActivity();

        if (activity == null) {
            return;
        }

        if (messageType == SECURE_MESSAGE_TYPE) {
            final AlertDialog.Builder diag = new AlertDialog.Builder(activity);
            diag.setTitle(getString(R.string.secure_message_plain_title));
            if (subscriber.getPracticeName() != null && !subscriber.getPracticeName().isEmpty()) {
                diag.setTitle(String.format(getString(R.string.secure_message_cross_practice_title_format), subscriber.getPracticeName()));
            }
            diag.setMessage(getString(R.string.secure_message_navigating_message));
            diag.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            diag.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Yes sends the same pending intent a background notification would carry, so
                    // the screen opens with its parent stack for this push's practice.
                    PendingIntent resultPendingIntent = intentForSecureMessages();

                    try {
                        resultPendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Nothing to do if the intent was cancelled.
                    }
                    dialogInterface.dismiss();
                }
            });
            diag.show();
        } else if (messageType == PAYMENT_REMINDER_TYPE) {
            final AlertDialog.Builder diag = new AlertDialog.Builder(activity);
            diag.setTitle(getString(R.string.payment_reminder_plain_title));
            if (subscriber.getPracticeName() != null && !subscriber.getPracticeName().isEmpty()) {
                diag.setTitle(String.format(getString(R.string.payment_reminder_cross_practice_title_format), subscriber.getPracticeName()));
            }
            diag.setMessage(getString(R.string.payment_reminder_navigating_message));
            diag.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            diag.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PendingIntent resultPendingIntent = intentForPayments();

                    try {
                        resultPendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Nothing to do if the intent was cancelled.
                    }
                    dialogInterface.dismiss();
                }
            });
            diag.show();
        }
    }

    /**
     * The same yes/no dialog as the cross-practice one, without a practice name. It is used when
     * the user is in the right practice but on another screen.
     */
    protected void showInNavigationDialog(int messageType) {
        final Activity activity = BaseActivity.getTopActivity();

        if (activity == null) {
            return;
        }

        if (messageType == SECURE_MESSAGE_TYPE) {
            final AlertDialog.Builder diag = new AlertDialog.Builder(activity);
            diag.setTitle(getString(R.string.secure_message_plain_title));
            diag.setMessage(getString(R.string.secure_message_navigating_message));
            diag.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            diag.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PendingIntent resultPendingIntent = intentForSecureMessages();

                    try {
                        resultPendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Nothing to do if the intent was cancelled.
                    }
                    dialogInterface.dismiss();
                }
            });
            diag.show();
        } else if (messageType == PAYMENT_REMINDER_TYPE) {
            final AlertDialog.Builder diag = new AlertDialog.Builder(activity);
            diag.setTitle(getString(R.string.payment_reminder_plain_title));
            diag.setMessage(getString(R.string.payment_reminder_navigating_message));
            diag.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            diag.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PendingIntent resultPendingIntent = intentForPayments();

                    try {
                        resultPendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Nothing to do if the intent was cancelled.
                    }
                    dialogInterface.dismiss();
                }
            });
            diag.show();
        }
    }

    // Checks whether the push's subscriber is one of our practices, remembering it if so.
    protected boolean subscriberExists() {
        boolean subscriberIdxExists = false;

        // Example: with practices 4 and 7 and a push for 7, the first pass leaves the flag false
        // and the second sets it and stores practice 7 in subscriber. An empty list returns false
        // and leaves subscriber unchanged.
        Iterator<Subscriber> iter = UserInformation.userInfo().getSubscribers().iterator();
        while (iter.hasNext()) {
            Subscriber candidate = iter.next();

            if (candidate.getSubscriberIdx() == subscriberIdx) {
                subscriberIdxExists = true;
            } else {
                subscriberIdxExists = false;
            }

            if (subscriberIdxExists) {
                subscriber = candidate;
                break;
            }
        }

        return subscriberIdxExists;
    }
}
