/*
 * Shows the appointment choices held in the shared RequestWorkflow singleton (patient, provider,
 * location, address, type and time slot) and lets the user either change one of them or submit the
 * request. onCreate reads the workflow and caches the display strings that changeSummary later
 * uses as dialog labels. Each change path restarts the workflow at one stage type and opens that
 * stage's chooser. onClickSchedule builds the request from the workflow and posts it, and this
 * activity's Callback methods close the progress dialog before showing the outcome.
 */
package com.seltalia.patientreach.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.OptionsDialog;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.RequestWorkflow.AppointmentStage;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflow;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.AppointmentTimeSlot;
import com.seltalia.patientreach.model.MobileUser;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentRequest;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentType;
import com.seltalia.patientreach.model.OnlineSchedulingLocation;
import com.seltalia.patientreach.model.OnlineSchedulingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppointmentSummary extends BaseActivity implements OptionsDialog.Listener, Callback<Void> {

    /**
     * Maps a button position in the change dialog to the stage it edits. It is rebuilt on every
     * changeSummary call and read by onOtherButtonClick.
     */
    private HashMap<Integer, AppointmentStage.StageType> otherButtonMapping;
    /**
     * Display strings cached by onCreate for reuse as change-dialog labels. The time field is only
     * set when the workflow has a time slot with a local time.
     */
    private String providerName;
    private String locationName;
    private String time;
    private String type;

    /**
     * Each change handler first tells the workflow which stage is being changed and only then
     * opens the matching chooser screen, so the chooser opens with the workflow already set to
     * that stage.
     */
    public void changeLocation(View view) {
        RequestWorkflow.getInstance().startChangeWorkflowWithStageType(AppointmentStage.StageType.LOCATION);
        Intent i = new Intent(AppointmentSummary.this, ChooseLocation.class);
        startActivity(i);
    }

    public void changeProvider(View view) {
        RequestWorkflow.getInstance().startChangeWorkflowWithStageType(AppointmentStage.StageType.PROVIDER);
        Intent i = new Intent(AppointmentSummary.this, ChooseProvider.class);
        startActivity(i);
    }

    public void changeSummary(View view) {
        RequestWorkflow workflow = RequestWorkflow.getInstance();

        // Position 0 is the prompt and has no mapping, so tapping it does nothing in
        // onOtherButtonClick. Time is always offered at position 1.
        otherButtonMapping = new HashMap<Integer, AppointmentStage.StageType>();
        ArrayList<String> buttons = new ArrayList<String>();
        buttons.add("What would you like to change?");
        buttons.add(time);
        otherButtonMapping.put(1, AppointmentStage.StageType.TIME);

        if (workflow.isStageTypeChangeable(AppointmentStage.StageType.PROVIDER)) {
            // The key is taken before the label is added, so it equals the label's position. For
            // example, if provider is not changeable but location and type are, the list becomes
            // prompt, time, location, type and the map holds 1 to TIME, 2 to LOCATION and 3 to
            // TYPE.
            otherButtonMapping.put(buttons.size(), AppointmentStage.StageType.PROVIDER);
            buttons.add(providerName);
        }

        if (workflow.isStageTypeChangeable(AppointmentStage.StageType.LOCATION)) {
            otherButtonMapping.put(buttons.size(), AppointmentStage.StageType.LOCATION);
            buttons.add(locationName);
        }

        if (workflow.isStageTypeChangeable(AppointmentStage.StageType.TYPE)) {
            otherButtonMapping.put(buttons.size(), AppointmentStage.StageType.TYPE);
            buttons.add(type);
        }

        // More than two entries means at least one stage besides time is changeable. With only the
        // prompt and time there is nothing to pick, so the time chooser opens directly.
        if (buttons.size() > 2) {
            OptionsDialog.create(this, getSupportFragmentManager())
                .setCancelButton("Cancel")
                .setOtherButtons(buttons.toArray(new String[buttons.size()]))
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setListener(this)
                .show();
        } else {
            changeTime(null);
        }
    }

    public void changeTime(View view) {
        RequestWorkflow.getInstance().startChangeWorkflowWithStageType(AppointmentStage.StageType.TIME);
        Intent i = new Intent(AppointmentSummary.this, ChooseTime.class);
        startActivity(i);
    }

    public void changeType(View view) {
        RequestWorkflow.getInstance().startChangeWorkflowWithStageType(AppointmentStage.StageType.TYPE);
        Intent i = new Intent(AppointmentSummary.this, ChooseType.class);
        startActivity(i);
    }

    @Override
    public void failure(final RetrofitError error) {
        // The message is chosen and shown only after the progress dialog has closed.
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String message = getString(R.string.appointment_request_failed);

                Response response = error.getResponse();
                // A failure without a response keeps the generic failure text. Only the status
                // held in the HTTP_GONE integer resource switches to the unavailable-appointment
                // message.
                if (response != null) {
                    int status = error.getResponse().getStatus();
                    if (status == getResources().getInteger(R.integer.HTTP_GONE)) {
                        message = getString(R.string.appointment_unavailable_blurb);
                    }
                }

                CommonHelpers.showErrorMessage(AppointmentSummary.this, message);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP returns to an existing Appointments screen and drops the activities stacked
        // above it, so back skips the chooser screens of this request.
        Intent appointmentsIntent = new Intent(this, Appointments.class);
        appointmentsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(appointmentsIntent);
        finish();
    }

    public void onClickSchedule(View view) {
        // Scheduling needs a chosen time slot. Without one the user is told to pick a time and no
        // request is sent.
        if (RequestWorkflow.getInstance().getTimeSlot() == null) {
            CommonHelpers.showErrorMessage(AppointmentSummary.this, getString(R.string.choose_an_appointment_time));
        } else {
            OnlineSchedulingAppointmentRequest request = RequestWorkflow.getInstance().createRequest();

            PatientReachAPI api = PatientReachAPI.getInstance();
            // The result arrives through this activity's success or failure methods, which close
            // the progress dialog shown on the next line.
            api.createAppointment(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(), request, AppointmentSummary.this);
            CommonHelpers.showProgress(this, getString(R.string.requesting_appointment));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointment_summary);

        // The subscriber's theme color is applied below to the change button's text and the
        // schedule button's background.
        int colorInt = Color.parseColor(UserInformation.userInfo().getCurrentSubscriber().getThemeColor());

        RequestWorkflow workflow = RequestWorkflow.getInstance();
        // Clears the workflow's first-pass flag once the summary is shown.
        workflow.setFirstPass(false);

        TextView patientTV = (TextView)findViewById(R.id.patient_text);
        // Finds the workflow's patient among the current subscriber's mobile users by user index.
        // If none matches, the patient label keeps its layout text.
        for (MobileUser user : UserInformation.userInfo().getMobileUsersForSubscriber(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx())) {
            if (user.getUserIdx() == RequestWorkflow.getInstance().getMobileUserIdx()) {
                patientTV.setText(String.format(getString(R.string.appointment_for_format), user.getFullName()));
                break;
            }
        }

        TextView providerLabel = (TextView)findViewById(R.id.provider_text);
        OnlineSchedulingProvider provider = (OnlineSchedulingProvider)workflow.getIdentifiableForStageType(AppointmentStage.StageType.PROVIDER);

        // The provider may be absent from the workflow. In that case the no-preference text is
        // shown and is also used as the change-dialog label.
        providerName = getString(R.string.no_provider_preference);
        if (provider != null) {
            providerName = provider.getName();
        }
        providerLabel.setText(providerName);

        TextView locationLabel = (TextView)findViewById(R.id.location_text);
        OnlineSchedulingLocation location = (OnlineSchedulingLocation)workflow.getIdentifiableForStageType(AppointmentStage.StageType.LOCATION);

        locationName = location.getName();
        locationLabel.setText(locationName);

        TextView addressLabel = (TextView)findViewById(R.id.address_text);
        addressLabel.setText(location.getCompactFullAddress());

        TextView typeLabel = (TextView)findViewById(R.id.type_text);
        OnlineSchedulingAppointmentType appointmentType = (OnlineSchedulingAppointmentType)workflow.getIdentifiableForStageType(AppointmentStage.StageType.TYPE);

        type = appointmentType.getName();
        typeLabel.setText(type);

        AppointmentTimeSlot timeSlot = workflow.getTimeSlot();
        DateTime customerDate = null;
        if (timeSlot != null) customerDate = timeSlot.getLocalTime();
        if (customerDate != null) {
            // Puts the weekday and date on the first line and the clock time on the second. The
            // pattern ends in a space so the zone abbreviation appended below is separated from
            // the time.
            String dateFormat = "EEEE, MMM d\nh:mm a ";
            DateTimeFormatter fmt = DateTimeFormat.forPattern(dateFormat);
            String timeString = fmt.print(customerDate);

            // Starts from the slot's own zone. The printed clock time always uses that zone, while
            // only the abbreviation may come from the location's zone.
            DateTimeZone timezone = customerDate.getZone();
            String abbreviation = null;

            try {
                // forID throws IllegalArgumentException for an id it does not recognize, which
                // leaves timezone unchanged. The finally block then computes the abbreviation in
                // either case.
                timezone = DateTimeZone.forID(location.getTimezone());
            } catch (IllegalArgumentException e) {
                // Unknown zone id: keep the time slot's own zone.
            } finally {
                abbreviation = timezone.getShortName(customerDate.getMillis());
            }

            timeString += abbreviation;

            TextView timeLabel = (TextView)findViewById(R.id.time_text);
            timeLabel.setText(timeString);

            // Shorter single-line form, cached in time for the change dialog.
            String timeForAlert = "MMM d, h:mm a";
            DateTimeFormatter onlyDateFmt = DateTimeFormat.forPattern(timeForAlert);
            time = onlyDateFmt.print(customerDate);
        }

        Button changeThisButton = (Button)findViewById(R.id.changeSummary);
        changeThisButton.setTextColor(colorInt);

        Button button = (Button)findViewById(R.id.buttonSchedule);
        button.setBackgroundColor(colorInt);
    }

    /**
     * Nothing happens when the change dialog closes; selections are handled in onOtherButtonClick.
     */
    @Override
    public void onDismiss(OptionsDialog dialog, boolean cancelled) {

    }

    @Override
    public void onOtherButtonClick(OptionsDialog dialog, int id) {
        // Ids without a mapping, such as the prompt at position 0, give null and are ignored.
        AppointmentStage.StageType stageType = otherButtonMapping.get(id);
        if (stageType != null) {
            switch (stageType) {
                case TIME:
                    changeTime(null);
                    break;
                case PROVIDER:
                    changeProvider(null);
                    break;
                case LOCATION:
                    changeLocation(null);
                    break;
                case TYPE:
                    changeType(null);
                    break;
            }
        }
    }

    @Override
    public void success(Void aVoid, Response response) {
        // After the progress dialog closes, confirms with a toast and returns to the Appointments
        // screen with CLEAR_TOP, finishing this summary.
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String successString = getString(R.string.appointment_request_created);
                Toast.makeText(AppointmentSummary.this, successString, Toast.LENGTH_LONG).show();

                Intent appointmentsIntent = new Intent(AppointmentSummary.this, Appointments.class);
                appointmentsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(appointmentsIntent);

                finish();
            }
        });
    }

}
