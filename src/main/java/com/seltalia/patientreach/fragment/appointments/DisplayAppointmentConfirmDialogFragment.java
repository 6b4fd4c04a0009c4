/*
 * Shows a confirm/not-now dialog for one appointment. On confirm, it reads the Appointment passed
 * in the fragment arguments under "appointment" and the current user's API index. It calls
 * PatientReachAPI.confirmAppointment with both and the hosting activity, shows a progress
 * indicator on that activity, then closes the dialog.
 */
package com.seltalia.patientreach.fragment.appointments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.AppointmentDetails;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.Appointment;

public class DisplayAppointmentConfirmDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.confirm_appointment));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The cast means the dialog must be hosted by AppointmentDetails; any
                        // other host throws ClassCastException when confirm is tapped.
                        AppointmentDetails activity = (AppointmentDetails) getActivity();
                        // The caller must have set arguments holding a Serializable Appointment
                        // under "appointment"; without it, appointment is null and getApptIdx
                        // below throws.
                        Appointment appointment = (Appointment) DisplayAppointmentConfirmDialogFragment.this.getArguments().getSerializable("appointment");
                        int apiUserId = UserInformation.userInfo().getApiUser().getApiUserIdx();
                        int apptId = appointment.getApptIdx();
                        PatientReachAPI.getInstance().confirmAppointment(apiUserId, apptId, activity);
                        // Progress is shown after the request call is issued; dismiss only closes
                        // this dialog, so the progress indicator stays on the activity.
                        CommonHelpers.showProgress(activity, activity.getString(R.string.confirming_appointment));
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Not now only closes the dialog; no API call is made.
                        DisplayAppointmentConfirmDialogFragment.this.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
