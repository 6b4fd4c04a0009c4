/*
 * Lets a patient write a new secure message thread to the current practice, attach images from the
 * gallery or camera, and send it. Picked images are collected in attachedFiles, shown through the
 * adapter, and kept across recreation through the saved instance state. Sending first posts the
 * message with one file descriptor per attachment. The success callback then matches the returned
 * descriptors to the local files by position and uploads them on a background task. The activity
 * clears the secure_messages cache folder and finishes only when the progress dialog is dismissed
 * after a successful send.
 */
package com.seltalia.patientreach.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.ImagePicker;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.AttachmentAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.SecureFile;
import com.seltalia.patientreach.model.SecureMessage;
import com.seltalia.patientreach.model.SecureMessageThread;
import com.seltalia.patientreach.support.AttachedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class CreateSecureMessageThread extends BaseActivity implements ImagePicker
        .ImagePickerDelegate, Callback<SecureMessageThread> {

    /**
     * Images picked so far, in pick order. Each entry's position decides which returned descriptor
     * it is uploaded against in success, and onCreate may replace this list with the saved one.
     */
    ArrayList<AttachedFile> attachedFiles = new ArrayList<AttachedFile>();

    /**
     * This activity is passed for both constructor arguments; as the ImagePickerDelegate it
     * receives picks in onImagePicked.
     */
    ImagePicker imagePicker = new ImagePicker(this, this);

    AttachmentAdapter attachmentAdapter;

    @Override
    protected String actionBarTitle() {
        return getString(R.string.new_message);
    }

    /**
     * Deletes each entry directly inside the secure_messages folder of the app cache, then the
     * folder itself. File.delete only removes a directory when it is empty, so a nested folder
     * would leave both in place. This is called only after a send has fully succeeded.
     */
    protected void deleteAttachments() {
// Remove attachments
        File cache = getCacheDir();
        File secureMessageCache = new File(cache, "secure_messages");
        if (secureMessageCache.exists()) {
            for (String child : secureMessageCache.list()) {
                File file = new File(secureMessageCache, child);
                file.delete();
            }
        }
        secureMessageCache.delete();
    }

    /**
     * Handles a failed thread creation. If CommonHelpers.handleCommonErrors reports an error as
     * handled, the progress dialog is simply closed. For any other error the generic
     * adding-message error is shown from the dismiss listener, so it appears after the progress
     * dialog is gone. The screen stays open in both cases.
     */
    @Override
    public void failure(RetrofitError error) {
        final Activity activity = this;
        if (CommonHelpers.handleCommonErrors(this, error)) {
            CommonHelpers.dismissProgress();
        } else {
            DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                       CommonHelpers.showErrorMessage(activity,
                               getString(R.string.error_adding_message));
                }
            };
            CommonHelpers.dismissProgress(onDismissListener);
        }
    }


    /**
     * Both requested dimensions are 75dp converted to pixels for the current screen and truncated
     * by the int cast; at density 2.0 this is 150, and at 1.5 it is 112.
     */
    @Override
    public int getRequestedHeight() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
    }

    @Override
    public int getRequestedWidth() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
    }


    /**
     * True only when the state is MEDIA_MOUNTED; a read-only mount is a different state and does
     * not count.
     */
    protected boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the picker can handle the results of the gallery and camera intents it
        // started.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_thread);

        // Restores the attachments before the adapter is built below, so the restored list is the
        // one shown; the key matches onSaveInstanceState.
        if (savedInstanceState != null) {
            attachedFiles = savedInstanceState.getParcelableArrayList("attachments");
        }

        String practiceName = UserInformation.userInfo().getCurrentSubscriber().getPracticeName();
        TextView providerNameTextView = (TextView) findViewById(R.id.provider_name);
        providerNameTextView.setText(practiceName);

        final Activity activity = this;

        ImageView imageView = (ImageView) findViewById(R.id.create_thread_attachment_icon);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle
                        (getString (R.string.add_attachment));

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
             ((PatientReach)getApplication()).setActivityIgnoreTransitionTime();
                            // Index 0 opens the gallery. Any other index asks for camera
                            // permission first, and the camera itself is started only from
                            // onRequestPermissionsResult once permission is granted.
                            if (which == 0) {
                                imagePicker.startGalleryIntent();
                            } else {
                                imagePicker.requestCameraPermission();
                            }
                            dialog.dismiss();
                        }
                    };
                // The camera choice is offered only while external storage is mounted; otherwise
                // the dialog uses the gallery-only item array.
                if (isExternalStorageAvailable()) {
                    builder.setItems(R.array.gallery_camera, listener);
                } else {
                    builder.setItems(R.array.gallery, listener);
                }

                builder.show();
            }
        });

        int size = Math.round(getResources().getDimension(R.dimen.medium_icon_size));
        CommonHelpers.loadSVGImage(imageView, "Attachment.svg", size, size, getResources()
                .getColor(R.color.SRCharcoal));

        // The adapter receives the same list object that onImagePicked appends to.
        attachmentAdapter = new AttachmentAdapter(attachedFiles);

        ListView listView = (ListView) findViewById(R.id.attachments);
        listView.setAdapter(attachmentAdapter);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.create_thread_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onImagePicked(Bitmap image, File file) {
        // Records the bitmap, the absolute path that success later reads back to upload the file,
        // and the file length in bytes.
        AttachedFile attachedFile = new AttachedFile(image, file.getAbsolutePath(), file.length());
        attachedFiles.add(attachedFile);
        attachmentAdapter.setAttachments(attachedFiles);
        attachmentAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every path for the create_thread item returns true, including validation errors; other
        // items return false without calling super.
        if (item.getItemId() == R.id.create_thread) {

            TextView subjectTextView = (TextView) findViewById(R.id.subject);
            TextView messageTextView = (TextView) findViewById(R.id.message);

            // The subject is checked before the message, so when both are blank only the subject
            // error appears. Blank means empty after trim, and the trimmed texts are what get
            // sent.
            if (subjectTextView.getText() != null &&
                    subjectTextView.getText().toString().trim().length() != 0) {
                if (messageTextView.getText() != null &&
                        messageTextView.getText().toString().trim().length() != 0) {
                    SecureMessage secureMessage = new SecureMessage();
                    secureMessage.setApiUserIdx(UserInformation.userInfo().getApiUser()
                            .getApiUserIdx());
                    secureMessage.setSubscriberIdx(UserInformation.userInfo().getCurrentSubscriber
                            ().getSubscriberIdx());
                    // The message goes to the practice, is marked as sent by the patient, and is
                    // timestamped with the device's current time.
                    secureMessage.setDestination(SecureMessage.Destination.PRACTICE);
                    secureMessage.setSentBy(SecureMessage.Destination.PATIENT.getRaw());
                    DateTime dateTime = new DateTime();
                    secureMessage.setSentDateTime(dateTime);
                    secureMessage.setMessage(messageTextView.getText().toString().trim());
                    secureMessage.setSubject(subjectTextView.getText().toString().trim());

                    // One file descriptor is sent per attachment, named file000.jpg, file001.jpg
                    // and so on, with the size of the file on disk.
                    int count = 0;
                    // Descriptors are added in the same order as attachedFiles, which success
                    // relies on to pair them back. The %03d pads to at least three digits, so the
                    // 1001st file is named file1000.jpg.
                    for (AttachedFile attachedFile : attachedFiles) {
                        SecureFile secureFile = new SecureFile();
                        secureFile.setFileName(String.format("file%03d.jpg", count++));
                        secureFile.setMimeType("image/jpeg");
                        secureFile.setFileSizeBytes(attachedFile.getFullSizeByteCount());
                        secureFile.setTitle("User Attachment");
                        secureMessage.addApiSecureFile(secureFile);
                    }

                    // Subscriber and user indexes are passed separately as well as inside the
                    // message; the result arrives in this activity's success or failure.
                    PatientReachAPI.getInstance().createMessageThread(secureMessage
                                    .getSubscriberIdx(), secureMessage.getApiUserIdx(), secureMessage,
                            this);

                    // The callbacks or UploadTask close this dialog later.
                    CommonHelpers.showProgress(this, getString(R.string.sending_message));

                    return true;
                } else {
                    CommonHelpers.showErrorMessage(this, getString(R.string.please_enter_a_message));
                    return true;
                }

            } else {
                CommonHelpers.showErrorMessage(this, getString(R.string.please_enter_a_subject));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[]
            grantResults) {
        // Only the camera request code is handled, and super is not called.
        switch (requestCode) {
            // The camera permission result comes back with this request code. When the grant
            // array is empty or the permission is denied, nothing happens.
            case ImagePicker.PERMISSION_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    imagePicker.startCameraIntent();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the picks so onCreate can restore them after recreation; each AttachedFile is
        // stored as a Parcelable.
        outState.putParcelableArrayList("attachments", attachedFiles);
    }

    /**
     * Pairs the server index of a file descriptor with the local file to upload for it.
     */
    public class Attachment {
        int secureFileIdx;

        TypedFile data;

        public Attachment(int secureFileIdx, TypedFile data) {
            this.secureFileIdx = secureFileIdx;
            this.data = data;
        }
    }

    /**
     * Uploads attachments off the main thread, one after another in array order. It then reports
     * on the main thread through the progress dialog's dismiss listener.
     */
    public class UploadTask extends AsyncTask<Attachment[],Void,Void> {

        Activity activity;

        /**
         * Set when any upload throws; read in onPostExecute.
         */
        boolean error = false;

        public UploadTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Attachment[]... args) {
            // The first exception ends the loop, so files after the failing one are not uploaded.
            // Only args[0], the array given to execute, is used.
            try {
                for (Attachment attachment : args[0]) {
                    PatientReachAPI.getInstance().uploadAttachment(attachment.secureFileIdx,
                            attachment.data);
                }
            } catch (Exception e) {
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On dismissal the activity clears the cache and finishes when the upload worked. When
            // it failed, the screen stays to show the error message.
            DialogInterface.OnDismissListener onDismissListener = new DialogInterface
                    .OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (error) {
                        CommonHelpers.showErrorMessage(activity,
                                activity.getString(R.string.error_adding_message));
                    } else {
                        deleteAttachments();
                        activity.finish();
                    }
                }
            };

            CommonHelpers.dismissProgress(onDismissListener);
        }
    }

    /**
     * Handles a successful thread creation. The first message of the returned thread carries the
     * created file descriptors. Each descriptor at index i is paired with attachedFiles at index
     * i, so this relies on the server returning them in the order they were sent and no more of
     * them than were attached. Without descriptors, the progress is dismissed and the activity
     * clears the cache and finishes; a null thread does nothing.
     */
    @Override
    public void success(SecureMessageThread secureMessageThread, Response response) {
        if (secureMessageThread != null) {
            SecureMessage message = secureMessageThread.getApiSecureMsg().get(0);

            List<SecureFile> secureFileList = message.getApiSecureFile();
            if (secureFileList.size() > 0) {
                Attachment[] attachments = new Attachment[secureFileList.size()];

                for (int i = 0; i < secureFileList.size(); i++) {
                    SecureFile file = secureFileList.get(i);
                    AttachedFile attachedFile = attachedFiles.get(i);
                    File newFile = new File(attachedFile.getFilePath());
                    TypedFile typedFile = new TypedFile("image/jpg", newFile);
                    attachments[i] = new Attachment(file.getSecureFileIdx(), typedFile);
                }

                // With attachments, the cache is not cleared here; UploadTask clears it and
                // finishes the activity.
                new UploadTask(this).execute(attachments);
            } else {
                final Activity activity = this;

                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        deleteAttachments();
                        activity.finish();
                    }
                };
                CommonHelpers.dismissProgress(onDismissListener);
            }
        }
    }
}
