/*
 * Works out the notification total for one subscriber row and then styles that row's badge. The
 * outer task's doInBackground resets the counters and reads the row view, theme color and
 * subscriber index from its arguments. It then starts three nested tasks on the shared thread
 * pool, one each for unread secure messages, unconfirmed appointments and an outstanding payment
 * balance. Each nested task calls the API with a callback, and every reported result goes through
 * checkForCompletion, which adds to notificationCount and bumps completionCount. When the third
 * report arrives, the total is written to the row, and if it is above zero the badge is colored
 * and faded in.
 */
package com.seltalia.patientreach.activity.util;

import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.Appointment;
import com.seltalia.patientreach.model.Conversation;
import com.seltalia.patientreach.model.PaymentSummary;
import com.seltalia.patientreach.model.SecureMessageThread;
import com.seltalia.patientreach.model.Subscriber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdateSubscriberNotification extends AsyncTask<Object, Void, Void> {

    private int themeColor;
    private View viewToUpdate;
    private int subscriberIdx;
    /**
     * Running sum of the counts the three fetches report; it is only read once completionCount
     * reaches 3.
     */
    private int notificationCount;
    /**
     * Number of fetches that have reported so far; checkForCompletion treats 3 as all done.
     */
    private int completionCount;
    /**
     * Assigned only when the total is positive, and held in a field so the fade-in listener can
     * reach it when the animation ends.
     */
    private LinearLayout notificationBubble;

    @Override
    protected Void doInBackground(Object ... args)  {
        // Both counters start at zero before any nested task is started, so the first callback
        // always adds to a fresh total.
        notificationCount = 0;
        completionCount = 0;

        // Argument order is fixed: args[0] is the row view, args[1] a boxed Integer theme color
        // and args[2] a boxed Integer subscriber index; any other type in an Integer slot fails
        // the cast.
        viewToUpdate = (View)args[0];
        themeColor = (Integer)args[1];
        subscriberIdx = (Integer)args[2];

        // Each call only starts a nested task and returns at once, so this method finishes before
        // any count is known, and the order here does not decide the order the results arrive in.
        getMessageThreadCount();
        getUnconfirmedAppointmentsCount();
        getPaymentNotificationCount();

        return null;
    }

    /**
     * Async fetch of the subscriber's message threads, counting their unread messages.
     */
    private void getMessageThreadCount() {
        // The subscriber lookup and the API call run on a pool thread, and the count comes back
        // later through the callback.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void ... args)  {

                // Looked up by the index taken from the outer task's arguments.
                final Subscriber subscriber = UserInformation.userInfo().subscriberFromSubscriberIdx(subscriberIdx);

                // An unknown index or a subscriber without secure messaging reports 0, so the
                // completion count still advances.
                if (subscriber != null && subscriber.isSecureMsgsEnabled()) {
                    int defSubscriberIdx = subscriber.getSubscriberIdx();

                    PatientReachAPI.getInstance().getMessageThreads(defSubscriberIdx, UserInformation.userInfo().getApiUser().getApiUserIdx(), new Callback<Conversation>() {
                        @Override
                        public void failure(RetrofitError error) {
                            // The error text, when present, and the method name go into a map that
                            // is passed to FlurryAgent.logEvent with CommonHelpers.kFlurryLogError.
                            Map<String, String> errorMap = new HashMap<>();
                            if (error.getLocalizedMessage() != null) {
                                errorMap.put("error", error.getLocalizedMessage());
                            }
                            errorMap.put("retrofitError", "getMessageThreadCount");
                            FlurryAgent.logEvent(CommonHelpers.kFlurryLogError, errorMap);
                            checkForCompletion(0);
                        }

                        @Override
                        public void success(Conversation conversation, Response arg1) {
                            int messages = 0;
                            // Sums getUnreadMsgCount over every thread; for example, threads
                            // with 2, 0 and 3 unread give 5, and an empty thread list gives 0.
                            if (conversation.getApiSecureMsgThread().size() > 0) {

                                for (int i=0; i<conversation.getApiSecureMsgThread().size(); i++) {
                                    SecureMessageThread thread = conversation.getApiSecureMsgThread().get(i);
                                    messages += thread.getUnreadMsgCount();
                                }
                            }

                            checkForCompletion(messages);
                        }
                    });
                }
                else {
                    checkForCompletion(0);
                }

                return null;
            }
        };
        // THREAD_POOL_EXECUTOR lets this nested task run alongside the other two instead of
        // queuing on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getPaymentNotificationCount() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void ... args)  {

                final Subscriber subscriber = UserInformation.userInfo().subscriberFromSubscriberIdx(subscriberIdx);
                // A payment notification is possible only when the subscriber allows payments;
                // otherwise 0 is reported.
                if (subscriber != null && subscriber.allowPayments()) {
                    PatientReachAPI.getInstance().getPayments(subscriber.getSubscriberIdx(), UserInformation.userInfo().getApiUser().getApiUserIdx(), new Callback<PaymentSummary>() {
                        @Override
                        public void failure(RetrofitError error) {
                            Map<String, String> errorParam = new HashMap<>();
                            if (error.getLocalizedMessage() != null) {
                                errorParam.put("error", error.getLocalizedMessage());
                            }
                            errorParam.put("retrofitError", "getPaymentNotificationCount");
                            FlurryAgent.logEvent(CommonHelpers.kFlurryLogError, errorParam);
                            checkForCompletion(0);
                        }

                        @Override
                        public void success(PaymentSummary paymentSummary, Response arg1) {

                            // Any positive adjusted balance counts as exactly one notification
                            // whatever the amount, and a zero or negative balance counts as none.
                            if (paymentSummary.getAdjAmtBalance() > 0) {
                                checkForCompletion(1);
                            }
                            else {
                                checkForCompletion(0);
                            }

                        }

                    });
                }
                else {
                    checkForCompletion(0);
                }

                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getUnconfirmedAppointmentsCount() {

        //Async to stop caller from being blocked
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void ... args) {

                final Subscriber subscriber = UserInformation.userInfo().subscriberFromSubscriberIdx(subscriberIdx);
                if (subscriber != null) {

                    PatientReachAPI.getInstance().getAppointments(UserInformation.userInfo().getApiUser().getApiUserIdx(), subscriber.getSubscriberIdx(), new Callback<List<Appointment>>() {

                        @Override
                        public void failure(RetrofitError error) {
                            Map<String, String> errorParam = new HashMap<>();
                            if (error.getLocalizedMessage() != null) {
                                errorParam.put("error", error.getLocalizedMessage());
                            }
                            errorParam.put("retrofitError", "getUnconfirmedAppointmentsCount");
                            FlurryAgent.logEvent(CommonHelpers.kFlurryLogError, errorParam);
                            checkForCompletion(0);
                        }

                        @Override
                        public void success(List<Appointment> apts, Response arg1) {

                            int numberOfUnconfirmed = 0;
                            for(int i=0;i<apts.size();i++)
                            {
                                Appointment appt = apts.get(i);
                                // An appointment counts only if it can be confirmed and is not yet
                                // confirmed; for example, among one unconfirmed, one confirmed and
                                // one non-confirmable appointment the total is 1.
                                if (appt.canBeConfirmed() && !appt.isConfirmed())
                                {
                                    numberOfUnconfirmed++;
                                }
                            }

                            checkForCompletion(numberOfUnconfirmed);

                        }

                    });
                }
                else {
                    checkForCompletion(0);
                }

                return null;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    /**
     * Called once per fetch result; for example, 2 unread messages, 1 unconfirmed appointment and
     * a positive balance make the third call show 4.
     */
    void checkForCompletion(final int incomingCount) {

        // A report made on a nested task's pool thread is handed to the main thread, where the
        // API callbacks report, so the counts and the row's views are only touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    checkForCompletion(incomingCount);
                }
            });
            return;
        }

        completionCount++;

        notificationCount+= incomingCount;

        // Uses >= rather than ==, so any call after the third also refreshes the row.
        if (completionCount>=3) {
            //Just finished last one, so we can process the totals!
            TextView txt = (TextView)viewToUpdate.findViewById(R.id.notify_icon_number_subscriber_selection);

            // The text is set even when the total is 0; the bubble's visibility is only touched
            // when the total is positive.
            txt.setText(notificationCount + "");

            if (notificationCount > 0) {

                notificationBubble = (LinearLayout) viewToUpdate.findViewById(R.id.practice_selection_notify_bubble);

                // A new rounded drawable in the theme color is built on every positive total, and
                // the radius of 10 is in pixels because setCornerRadius takes pixels.
                GradientDrawable drawable = new GradientDrawable();

                float cornerRadius = 10;
                drawable.setCornerRadius(cornerRadius);
                drawable.setColor(themeColor);

                notificationBubble.setBackground(drawable);

                // The fade-in runs only while the bubble is not yet visible, so a row that already
                // shows it is not animated again.
                if (notificationBubble.getVisibility() != View.VISIBLE) {
                    final Animation animation = AnimationUtils.loadAnimation(PatientReach.getAppContext(),
                            R.anim.fadein);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            // Keep the bubble shown once the fade-in finishes
                            notificationBubble.setVisibility(View.VISIBLE);
                            notificationBubble.setAlpha(1);
                        }
                        public void onAnimationRepeat(Animation animation) {
                        }
                        public void onAnimationStart(Animation animation) {
                        }

                    });
                    notificationBubble.startAnimation(animation);
                }

            }

        }

    }


}
