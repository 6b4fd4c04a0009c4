/*
 * Lists the current subscriber's appointments, split into upcoming and past, and offers a menu
 * item for requesting a new one. Every resume and every new intent asks PatientReachAPI for the
 * list, with this activity as the callback. The success and failure methods fill the shared
 * adapter and refresh it only after the progress dialog closes. An intent extra named
 * subscriberIdx can switch the current subscriber first. The request menu item either opens a
 * plain request form or starts a RequestWorkflow, whose delegate callbacks here open the first
 * chooser or report an error.
 */
package com.seltalia.patientreach.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.RequestWorkflow.AppointmentStage;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflow;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflowDelegate;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.AppointmentsAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.Appointment;
import com.seltalia.patientreach.model.MobileUser;
import com.seltalia.patientreach.model.Subscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Appointments extends BaseActivity implements RequestWorkflowDelegate, Callback<List<Appointment>> {

    private ListView appointmentsList;
    private TextView noAppointments;
    private AppointmentsAdapter appointmentsAdapter;
    /**
     * The failure is kept in this field so the dismiss listener in failure can build its message
     * from it.
     */
    private RetrofitError error;

    @Override
    protected String actionBarTitle() {
        return getString(R.string.appointments);
    }

    @Override
    public void didReceiveNextStageTypeToPick(final AppointmentStage.StageType stageType) {
        // The first chooser opens only after the progress dialog shown when the workflow started
        // has closed.
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent firstIntent = RequestWorkflow.getInstance().intentForStageType(Appointments.this, stageType);
                startActivity(firstIntent);
            }
        });
    }

    @Override
    public void failure(RetrofitError error) {
        // Clearing both lists keeps old appointments from showing after a failed reload. The
        // adapter is told to redraw once the progress dialog is gone.
        appointmentsAdapter.setFutureAppointments(new ArrayList<Appointment>());
        appointmentsAdapter.setPastAppointments(new ArrayList<Appointment>());
        this.error = error;

        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                appointmentsAdapter.notifyDataSetChanged();

                PatientReachAPI api = PatientReachAPI.getInstance();
                String errorMessage = api.userReadableErrorMessage(Appointments.this.error, Appointments.this);
                CommonHelpers.showErrorMessage(Appointments.this, errorMessage);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointments);

        // Applies a subscriberIdx extra, if there is one, before the practice name is read for the
        // adapter.
        initializeFromCurrentSubscriber();

        UserInformation userInfo = UserInformation.userInfo();
        String practiceName = userInfo.getCurrentSubscriber().getPracticeName();

        // The adapter starts empty; onResume loads the data right after creation.
        appointmentsAdapter = new AppointmentsAdapter(new ArrayList<Appointment>(), new ArrayList<Appointment>(), practiceName);

        noAppointments = (TextView)findViewById(R.id.no_appointments);
        appointmentsList = (ListView)findViewById(R.id.appointments);
        appointmentsList.setAdapter(appointmentsAdapter);
        appointmentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter resolves the position across both its future and past lists. The
                // chosen appointment is passed to the details screen under the extra key
                // appointment.
                Appointment appointment = (Appointment) appointmentsAdapter.getItem(position);
                Intent i = new Intent(Appointments.this, AppointmentDetails.class);
                i.putExtra("appointment", appointment);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.appointments_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so initializeFromCurrentSubscriber reads its extras instead of
        // those of the intent that first created this activity.
        setIntent(intent);

        initializeFromCurrentSubscriber();

        UserInformation userInfo = UserInformation.userInfo();
        PatientReachAPI api = PatientReachAPI.getInstance();
        // Reloads for the subscriber that may just have been switched; results come back through
        // success or failure.
        api.getAppointments(userInfo.getApiUser().getApiUserIdx(), userInfo.getCurrentSubscriber().getSubscriberIdx(), this);

        CommonHelpers.showProgress(Appointments.this, getString(R.string.getting_appointments));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the request item is handled; any other item returns false.
        boolean didStartAppointmentScheduler = false;

        final int itemId = item.getItemId();
        if (itemId == R.id.request_appointment) {
            // Request a new appointment.
            UserInformation userInfo = UserInformation.userInfo();
            Subscriber currentSubscriber = userInfo.getCurrentSubscriber();

            // Practices without online scheduling get the plain request form instead of the
            // workflow.
            if (!currentSubscriber.isOnlineSchedulingEnabled()) {
                Intent requestAppointmentIntent = new Intent(this, RequestAppointment.class);
                startActivity(requestAppointmentIntent);

                didStartAppointmentScheduler = true;
            } else {
                List<MobileUser> mobileUsers = userInfo.getMobileUsersForSubscriber(currentSubscriber.getSubscriberIdx());
                // With several patients under this subscriber, the user picks one first. Otherwise
                // the workflow starts straight away for the first listed user.
                if (mobileUsers.size() > 1) {
                    Intent i = new Intent(Appointments.this, ChoosePatient.class);
                    startActivity(i);
                } else {
                    CommonHelpers.showProgress(this, getString(R.string.getting_appointment_info));
                    RequestWorkflow workflow = RequestWorkflow.newWorkflowForMobileUser(currentSubscriber.getSubscriberIdx(), mobileUsers.get(0).getUserIdx());
                    workflow.setDelegate(this);
                    // Results come back through didReceiveNextStageTypeToPick or
                    // workflowFailedWithError, and both close the progress dialog shown above.
                    workflow.startWorkflow();
                }

                didStartAppointmentScheduler = true;
            }
        }

        return didStartAppointmentScheduler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInformation userInfo = UserInformation.userInfo();
        PatientReachAPI api = PatientReachAPI.getInstance();
        // Refetches on every resume, so the list is current after returning from details or from a
        // new request.
        api.getAppointments(userInfo.getApiUser().getApiUserIdx(), userInfo.getCurrentSubscriber().getSubscriberIdx(), this);

        CommonHelpers.showProgress(Appointments.this, getString(R.string.getting_appointments));
    }

    @Override
    public void success(List<Appointment> appointments, Response response) {
        // An empty result hides the list and shows the no-appointments text; a non-empty result
        // does the reverse.
        if (appointments.size() == 0) {
            appointmentsList.setVisibility(View.INVISIBLE);
            noAppointments.setVisibility(View.VISIBLE);
        } else {
            noAppointments.setVisibility(View.INVISIBLE);
            appointmentsList.setVisibility(View.VISIBLE);
        }

        List<Appointment> pastAppointments = new ArrayList<>();
        List<Appointment> futureAppointments = new ArrayList<>();
        for (Appointment appt : appointments) {
            // Splits by the current moment: an appointment at or after now counts as upcoming.
            if (appt.getTime().isBeforeNow()) {
                pastAppointments.add(appt);
            } else {
                futureAppointments.add(appt);
            }
        }

        Collections.sort(pastAppointments, new Comparator<Appointment>() {
            @Override
            public int compare(Appointment lhs, Appointment rhs) {
                // The negated comparison sorts past appointments newest first. For example,
                // appointments at 9:00 and 11:00 come out as 11:00, then 9:00.
                return -lhs.getTime().compareTo(rhs.getTime());
            }
        });

        Collections.sort(futureAppointments, new Comparator<Appointment>() {
            @Override
            public int compare(Appointment lhs, Appointment rhs) {
                // Upcoming appointments sort soonest first.
                return lhs.getTime().compareTo(rhs.getTime());
            }
        });

        appointmentsAdapter.setFutureAppointments(futureAppointments);
        appointmentsAdapter.setPastAppointments(pastAppointments);

        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                appointmentsAdapter.notifyDataSetChanged();
            }
        });

        // Dismiss any notifications for these appointments.
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notifications are cancelled by appointment index, so a notification posted under a
        // fetched appointment's index is removed.
        for (Appointment appt : appointments) {
            notificationManager.cancel(appt.getApptIdx());
        }
    }

    @Override
    public void workflowFailedWithError(RetrofitError error) {
        // Any setup failure shows one generic message once the progress dialog closes.
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // One of the calls to setup the workflow has failed.
                String msg = getString(R.string.appointment_error);

                CommonHelpers.showErrorMessage(Appointments.this, msg);
            }
        });
    }

    private void initializeFromCurrentSubscriber() {
        Intent i = getIntent();
        // Does nothing unless the intent carries subscriberIdx. The default of 0 is not reached
        // because the extra's presence is checked first.
        if (i.hasExtra("subscriberIdx")) {
            int subscriberIdx = i.getIntExtra("subscriberIdx", 0);
            UserInformation userInfo = UserInformation.userInfo();
            Subscriber subscriberToSet = userInfo.subscriberFromSubscriberIdx(subscriberIdx);
            final Context context = this;
            if (subscriberToSet != null) {
                userInfo.setCurrentSubscriber(subscriberToSet);
                // Redraws the action bar for the subscriber that was just set.
                setupActionBar();
            } else {
                // For an unknown subscriber index, the dialog has no buttons, so the routing below
                // runs only when the user cancels it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                AlertDialog message = builder.setTitle(getString(R.string.missing_practice))
                        .setMessage(getString(R.string.missing_practice_blurb))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // If they only have one practice, use it.
                                // Otherwise, send to practice selection.
                                int numOfSubscribers = UserInformation.userInfo().getSubscribers().size();
                                // This is true only when exactly one subscriber exists: that
                                // subscriber becomes current and the practice home opens. With
                                // none or several, the practice selection screen opens.
                                if (numOfSubscribers <= 1 && numOfSubscribers != 0) {
                                    Subscriber selectedSubscriber = UserInformation.userInfo().getSubscribers().get(0);
                                    UserInformation.userInfo().setCurrentSubscriber(selectedSubscriber);

                                    Intent homeIntent = new Intent(Appointments.this, PracticeHome.class);
                                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(homeIntent);
                                } else {
                                    Intent practiceIntent = new Intent(Appointments.this, PracticeSelection.class);
                                    practiceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(practiceIntent);
                                }
                            }
                        })
                        .show();
            }
        }
    }

}
