package com.seltalia.patientreach.fragment.appointments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seltalia.patientreach.R;

public class DisplayPhoneDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Phone number shown as the message and appended to a tel: URI; it comes from the "phone"
        // argument.
        final String doctorPhone = getArguments().getString("phone");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(doctorPhone)
               .setPositiveButton(R.string.dial_phone, new DialogInterface.OnClickListener() {
                   // ACTION_DIAL opens the dialer with the number filled in and does not place the
                   // call, so no call permission is needed.
                   public void onClick(DialogInterface dialog, int id) {
                       // Create a Uri from an intent string. Use the result to create an Intent.
                       Uri telIntentUri = Uri.parse("tel:" + doctorPhone);

                       // Create an Intent from telIntentUri. Set the action to ACTION_DIAL
                       Intent telIntent = new Intent(Intent.ACTION_DIAL, telIntentUri);

                       // Attempt to start an activity that can handle the Intent
                       if (telIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                           startActivity(telIntent);
                       }
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
