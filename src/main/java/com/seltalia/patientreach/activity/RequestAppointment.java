/*
 * Lets the user send an appointment request to the current subscriber's practice. onCreate fills
 * in the practice blurb and binds the patient spinner to the subscriber's mobile users,
 * preselecting the first and hiding the spinner when there is only one. It also wires the date
 * field to a DatePickerFragment, whose onDateSet stores requestDate. The action-bar request item
 * builds an AppointmentRequest through getAppointmentRequest and checks patient, date and message
 * in that order. It then sends the request with this activity as the Retrofit callback; success
 * and failure both dismiss the progress dialog before reporting.
 */
package com.seltalia.patientreach.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.fragment.DatePickerFragment;
import com.seltalia.patientreach.model.AppointmentRequest;
import com.seltalia.patientreach.model.MobileUser;
import com.seltalia.patientreach.model.Subscriber;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity for requesting an appointment from a visited practice
 */
public class RequestAppointment extends BaseActivity implements AdapterView.OnItemSelectedListener, DatePickerFragment.DatePickerDialogListener, retrofit.Callback<Void> {
    /**
     * This is the patient the request is for. It is null when the subscriber has no mobile users,
     * and then getAppointmentRequest sets no user index or subject.
     */
    private MobileUser mobileUser;
    /**
     * Stays null until a date is picked, and the request is rejected while it is null.
     */
    private DateTime requestDate;

    @Override
    protected String actionBarTitle() {
        return getString(R.string.request_appointment);
    }

    /**
     * If handleCommonErrors dealt with the error, only the progress dialog is closed. Otherwise
     * the failure message waits for the dismissal, so it appears after the dialog is gone.
     */
    @Override
    public void failure(RetrofitError error) {
        if( CommonHelpers.handleCommonErrors(this, error)) {
            CommonHelpers.dismissProgress();
        } else {
            CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    CommonHelpers.showErrorMessage(RequestAppointment.this, getString( R.string.appointment_request_failed ));
                }
            });
        }
    }

    /**
     * Builds a new request from the current screen state on every call. Missing pieces are left
     * unset so the checks in onOptionsItemSelected can spot them. The date is sent as a
     * locale-formatted medium date string, not as a timestamp.
     */
    public AppointmentRequest getAppointmentRequest(){
        AppointmentRequest apt = new AppointmentRequest();
        if (mobileUser != null) {
            apt.setUserIdx(mobileUser.getUserIdx());
        }
        apt.setSubscriberIdx(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx());
        if( requestDate != null ) {
            apt.setRequestTime(DateTimeFormat.mediumDate().print(requestDate));
        }
        //Get the message to send
        String message = ((EditText)findViewById(R.id.message)).getText().toString();
        // A message of only spaces is not set, so it fails the message check just like an empty
        // one.
        if((message != null) && (message.trim().length() != 0)) {
            apt.setMessage(message);
        }
        if (mobileUser != null ) {
            // The subject comes from the request_subject_format string with the patient's full
            // name inserted.
            apt.setSubject(String.format(getResources().getString(R.string.request_subject_format), mobileUser.getFullName()));
        }
        return apt;
    }

    @Override
    public void onBackPressed() {
        // Back goes to Appointments with CLEAR_TOP rather than to whatever screen opened this one.
        Intent intent = new Intent(this, Appointments.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.request_appointment);

        // Insert practice name into paragraph text
        String practice_paragraph = String.format(getResources().getString(R.string.request_visit_format), UserInformation.userInfo().getCurrentSubscriber().getPracticeName());
        ((TextView) findViewById(R.id.request_blurb)).setText(practice_paragraph);

        // bind the spinner for selecting MobileUsers to the MobileUser list on the UserInformation object
        // set the item selected handler on the spinner to the current listener
        Spinner user_spinner = (Spinner) findViewById(R.id.mobile_user);
        Subscriber currentSubscriber = UserInformation.userInfo().getCurrentSubscriber();
        // This requires a current subscriber; its index selects which mobile users can be chosen.
        List<MobileUser> users = UserInformation.userInfo().mobileUserListForSubscriber( currentSubscriber.getSubscriberIdx() );
        if( users.size() > 0 ) {
            // Preselecting the first user means a request can name a patient even if the spinner's
            // selection callback has not fired yet.
            mobileUser = users.get(0);
        }

        ArrayAdapter<MobileUser> mobileUserAdapter = new ArrayAdapter<MobileUser>(this,
                R.layout.mobile_user_spinner_item,
                users);
        mobileUserAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        user_spinner.setAdapter(mobileUserAdapter);
        user_spinner.setOnItemSelectedListener(this);

        // If there is only one mobile user for this subscriber, don't give the user the option to change the selection, just show the one entry
        if( users.size() == 1 ) {
            TextView singleMobileUser = (TextView) findViewById(R.id.single_mobile_user);
            singleMobileUser.setText(mobileUser.getFullName());
            singleMobileUser.setVisibility(View.VISIBLE);
            user_spinner.setEnabled(false);
            user_spinner.setVisibility( View.GONE );
        }

        // Clicking the date field opens a date picker
        ((TextView) findViewById(R.id.date)).setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // Default to one week out, or the following Monday if that falls on a weekend
                DateTime defaultDate = DateTime.now().plusWeeks(1);
                int dow = defaultDate.getDayOfWeek();
                while( dow == DateTimeConstants.SUNDAY || dow == DateTimeConstants.SATURDAY ) {
                    defaultDate = defaultDate.plusDays(1);
                    dow = defaultDate.getDayOfWeek();
                }
                // Joda's getMonthOfYear is 1 to 12 and is passed to the fragment as it is, along
                // with Boolean.FALSE.
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(defaultDate.getYear(), defaultDate.getMonthOfYear(), defaultDate.getDayOfMonth(), Boolean.FALSE);
                datePickerFragment.show(getFragmentManager(), "Date Picker Fragment");

            }
        });

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.request_appointment_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        TextView dateView = (TextView) findViewById(R.id.date) ;
        DateTimeFormatter formatter = DateTimeFormat.mediumDate();
        // The picked day is stored at 00:00 local time. Joda's constructor expects month 1 to 12,
        // so the month must arrive from the fragment in that range.
        requestDate = new DateTime(year,month,day,0,0);
        dateView.setText(formatter.print(requestDate));
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Tracks the spinner choice so that getAppointmentRequest always reads the latest patient.
        this.mobileUser = (MobileUser) parent.getItemAtPosition(pos);
    }

    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if ( item.getItemId() == R.id.request_appointment ) {
            //Send the appointment request here
            AppointmentRequest apt = getAppointmentRequest();
            // The checks stop at the first problem and show one toast. For example, with a patient
            // and date but a blank message, only request_needs_message is shown and nothing is
            // sent.
            if( apt.getUserIdx() == 0 ) {
                String errorMessage = getResources().getString(R.string.request_needs_patient);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            } else if( apt.getRequestTime() == null ) {
                String errorMessage = getResources().getString(R.string.request_needs_date);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            } else if( ( apt.getMessage() == null) || (apt.getMessage().trim().length() == 0) ) {
                String errorMessage = getResources().getString(R.string.request_needs_message);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            } else {
                PatientReachAPI api = PatientReachAPI.getInstance();
                int apiUserIdx = UserInformation.userInfo().getApiUser().getApiUserIdx();
                // The request is sent before the progress dialog is shown. success or failure
                // later dismisses that dialog.
                api.requestAppointment(apiUserIdx, apt, this);
                CommonHelpers.showProgress(this, getString(R.string.requesting_appointment));
            }
            // The item counts as handled even when a check fails, so the menu press is consumed
            // either way.
            return true;
        }

        return false;
    }

    @Override
    public void success(Void aVoid, Response response) {
        // The confirmation toast and finish wait until the progress dialog has been dismissed.
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String message = getString( R.string.appointment_request_received );
                Toast toast = Toast.makeText(RequestAppointment.this, message, Toast.LENGTH_LONG);
                toast.show();
                finish();
            }
        });
        // Logs the request event, adding practice and user keys only when those values are
        // non-null.
        FlurryAgent.logEvent( CommonHelpers.kFlurryPracticeAppointmentRequest, new HashMap<String,String>() {
            {
                if( UserInformation.userInfo().getCurrentSubscriber().getPracticeName() != null ) {
                    put("practice", UserInformation.userInfo().getCurrentSubscriber().getPracticeName());
                }
                if( UserInformation.userInfo().getApiUser().getUserName() != null ) {
                    put("user", UserInformation.userInfo().getApiUser().getUserName());
                }
            }
        });
    }
}
