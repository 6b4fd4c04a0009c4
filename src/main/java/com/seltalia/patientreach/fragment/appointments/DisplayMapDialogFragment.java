package com.seltalia.patientreach.fragment.appointments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seltalia.patientreach.R;

public class DisplayMapDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Address shown as the message and used as the map query; it comes from the "address"
        // argument.
        final String doctorAddress = getArguments().getString("address");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only a positive button is set, so the dialog is closed by tapping outside it or pressing
        // back.
        builder.setMessage(doctorAddress)
               .setPositiveButton(R.string.open_in_maps, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Create a Uri from an intent string. Use the result to create an Intent.
                       Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(doctorAddress));

                       // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                       Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                       // Attempt to start an activity that can handle the Intent
                       if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                           startActivity(mapIntent);
                       }
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
