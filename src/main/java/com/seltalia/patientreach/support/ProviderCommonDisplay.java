/*
 * Static helpers for screens that show the current subscriber's provider. setProviderAddress fills
 * the address and phone views from the subscriber's recommended location and makes the address row
 * open a map dialog. setProviderPhone and setProviderContact later read the phone number back from
 * phone_text, so setProviderAddress should run first for them to show a number. setProviderContact
 * offers an add-contact dialog that routes through the write-contacts permission flow to the
 * activity's permission callback. addContact writes a device contact through a single
 * ContentProvider batch.
 */
package com.seltalia.patientreach.support;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.fragment.appointments.DisplayMapDialogFragment;
import com.seltalia.patientreach.fragment.appointments.DisplayPhoneDialogFragment;
import com.seltalia.patientreach.model.Location;
import com.seltalia.patientreach.model.Subscriber;

import java.util.ArrayList;

public class ProviderCommonDisplay {

    /**
     * Request code used both for requestPermissions and for the direct onRequestPermissionsResult
     * call, so the activity can recognise the write-contacts result either way.
     */
    public static final int PERMISSION_REQUEST_WRITE_CONTACTS = 100;

    /**
     * Inserts one new contact with a display name, a work phone and a work postal address in a
     * single applyBatch call. It returns false if applyBatch throws any exception and true
     * otherwise. The WRITE_CONTACTS permission must already be granted.
     */
    public static boolean addContact(ContentResolver contentResolver, String contactName, String contactNumber, String address1, String cityName, String state, String zipCode) {

        boolean success = true;

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Position of the raw-contact insert within ops. It is 0 because ops is still empty here,
        // which is why the name insert can use 0 directly as its back reference.
        int rawContactInsertIndex = ops.size();

        // A null account type and name create a raw contact that is not tied to any sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        /* 1 new contact */
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        0)
                /* raw contact id created above */
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        contactName).build());
        /* 2 new contact */
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                                /* phone contact id created above */
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                        contactNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());
        /* 3 new contact */
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                /* postal address contact id created above */
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        address1).withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY, cityName).withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.REGION, state).withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, zipCode).withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                .build());

        /* This code uses batch feature of android for performing
                                    multiple operations */
        try {
            // Back references are resolved when the batch is applied, so each data row's
            // RAW_CONTACT_ID becomes the id of the raw contact inserted by operation 0. The postal
            // builder sets MIMETYPE several times with the same value; each later withValue on the
            // same key replaces the earlier one.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            // Any failure, checked or runtime, becomes a false result, and no detail is kept.
            success = false;
        }

        return success;
    }

    /**
     * Neither the current subscriber nor its recommended location is checked for null, so both
     * must exist when this is called.
     */
    public static void setProviderAddress(final View rootView, final FragmentManager fragmentManager) {

        Subscriber subscriber = UserInformation.userInfo().getCurrentSubscriber();

        TextView addressText = (TextView)rootView.findViewById(R.id.address_text);

        // getRecommendedLocation gives an index, which getLocationWithIdx resolves to the Location
        // that is shown.
        int locIdx = subscriber.getRecommendedLocation();
        Location recLocation = subscriber.getLocationWithIdx(locIdx);

        addressText.setText(recLocation.getDisplayAddress());
        TextView phoneText = (TextView)rootView.findViewById(R.id.phone_text);
        phoneText.setText(recLocation.getLocPhoneNumber());

        rootView.findViewById(R.id.address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The address is read back from the view at click time, so the dialog gets
                // whatever address_text shows at that moment.
                TextView addressText = (TextView)rootView.findViewById(R.id.address_text);

                Bundle args = new Bundle();
                // DisplayMapDialogFragment receives the address under the "address" key, and the
                // dialog is shown under the tag "mapdialog".
                args.putString("address", addressText.getText().toString());

                DisplayMapDialogFragment mapFragment = new DisplayMapDialogFragment();
                mapFragment.setArguments(args);
                mapFragment.show(fragmentManager, "mapdialog");
            }
        });
    }

    /**
     * Makes the contact row show the practice name, address and phone in an alert that has an Add
     * contact button. Unlike setProviderAddress, it checks for a missing current subscriber, and
     * in that case a tap shows nothing.
     */
    public static void setProviderContact(final View rootView, final Activity activity) {

        rootView.findViewById(R.id.contact_linear_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subscriber is looked up at click time, so the dialog reflects the subscriber
                // current when the row is tapped, not when the listener was set.
                final Subscriber subscriber = UserInformation.userInfo().getCurrentSubscriber();


                if (subscriber != null) {
                    int locIdx = subscriber.getRecommendedLocation();
                    Location recLocation = subscriber.getLocationWithIdx(locIdx);
                    TextView phoneText = (TextView)rootView.findViewById(R.id.phone_text);
                    // The phone is taken from phone_text, so it is whatever setProviderAddress
                    // wrote there. The three parts are separated by blank lines.
                    String contactInfo = subscriber.getPracticeName() + "\n\n" + recLocation.getDisplayAddress() + "\n\n" + phoneText.getText().toString();
                    new AlertDialog.Builder(rootView.getContext())
                            .setMessage(contactInfo)
                            .setPositiveButton(R.string.add_contact, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // Without WRITE_CONTACTS, the system permission dialog
                                            // is requested, and its outcome arrives in the
                                            // activity's onRequestPermissionsResult with code
                                            // PERMISSION_REQUEST_WRITE_CONTACTS.
                                            if (ContextCompat.checkSelfPermission(activity,
                                                    Manifest.permission.WRITE_CONTACTS)
                                                    != PackageManager.PERMISSION_GRANTED) {

                                                // Permission is not granted
                                                // No explanation needed, we can request the permission.
                                                ActivityCompat.requestPermissions(activity,
                                                        new String[]{Manifest.permission.WRITE_CONTACTS},
                                                        PERMISSION_REQUEST_WRITE_CONTACTS);

                                                // PERMISSION_REQUEST_WRITE_CONTACTS is an
                                                // app-defined int constant. The callback method gets the
                                                // result of the request.
                                            } else {
                                                // When the permission is already held, the
                                                // activity's callback is called directly with a
                                                // granted result, so one handler serves both cases.
                                                // An activity that does not implement the callback
                                                // gets nothing, and this class adds no contact
                                                // itself.
                                                if (activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
                                                    ((ActivityCompat.OnRequestPermissionsResultCallback)activity).onRequestPermissionsResult(
                                                            PERMISSION_REQUEST_WRITE_CONTACTS,
                                                            new String[]{Manifest.permission.WRITE_CONTACTS},
                                                            new int[]{PackageManager.PERMISSION_GRANTED});
                                                }
                                            }
                                        }
                                    }
                            ).show();
                }
            }
        });
    }

    /**
     * Makes the phone row open a DisplayPhoneDialogFragment with the number shown in phone_text at
     * click time. The number is passed under the "phone" key, and the dialog is shown under the
     * tag "phonedialog".
     */
    public static void setProviderPhone(final View rootView, final FragmentManager fragmentManager) {

        rootView.findViewById(R.id.phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView phoneText = (TextView)rootView.findViewById(R.id.phone_text);

                Bundle args = new Bundle();
                args.putString("phone", phoneText.getText().toString());

                DisplayPhoneDialogFragment phoneFragment = new DisplayPhoneDialogFragment();
                phoneFragment.setArguments(args);
                phoneFragment.show(fragmentManager, "phonedialog");
            }
        });
    }
}
