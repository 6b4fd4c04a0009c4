package com.seltalia.patientreach.activity;

import static com.seltalia.patientreach.StandIn.call;
import static com.seltalia.patientreach.StandIn.newUser;
import static com.seltalia.patientreach.StandIn.send;
import static com.seltalia.patientreach.activity.SecureMessageThreadListTest.*;
import static com.seltalia.patientreach.activity.SecureMessageThreadTest.attach;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CreateSecureMessageThreadTest {
    @Test
    public void subjectAndMessageRequiredThenSendsWithAttachmentsAndTheThreadIsListed() throws Exception {
        // newUser returns the user id that the server's thread endpoint is queried with later.
        int user = newUser("STANDIN1");
        SecureMessageThreadList list = openThreads();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.create_thread));
        CreateSecureMessageThread create = StandIn.awaitStarted(CreateSecureMessageThread.class);
        assertEquals("Riverside Family Practice", ((TextView) create.findViewById(R.id.provider_name)).getText().toString());
        // Sending with everything empty must stop at the subject check first.
        create.onOptionsItemSelected(new RoboMenuItem(R.id.create_thread));
        awaitMessage(create, R.string.please_enter_a_subject);
        ((EditText) create.findViewById(R.id.subject)).setText(" Rash ");
        create.onOptionsItemSelected(new RoboMenuItem(R.id.create_thread));
        awaitMessage(create, R.string.please_enter_a_message);

        ((EditText) create.findViewById(R.id.message)).setText("Is this normal?");
        // Grants the camera permission before the attachment icon is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        attach(create, () -> create.findViewById(R.id.create_thread_attachment_icon).performClick(), 0);
        attach(create, () -> create.findViewById(R.id.create_thread_attachment_icon).performClick(), 1);
        ListView attachments = create.findViewById(R.id.attachments);
        assertEquals(2, attachments.getAdapter().getCount());
        // Attachments are named by position, so the second row reads "Attachment 2".
        assertEquals("Attachment 2", ((TextView) attachments.getAdapter().getView(1, null, attachments).findViewById(R.id.name)).getText().toString());
        create.onOptionsItemSelected(new RoboMenuItem(R.id.create_thread));
        StandIn.await(create::isFinishing);

        // Reads the first message of the user's first thread from the server, not from the app.
        JsonObject message = call("GET", "/prm/rest/subscribers/1/secureMsgs/messagethreads/" + user, null)
                .getAsJsonArray("apiSecureMsgThread").get(0).getAsJsonObject().getAsJsonArray("apiSecureMsg").get(0).getAsJsonObject();
        assertEquals("Rash", message.get("subject").getAsString());
        assertEquals(2, message.getAsJsonArray("apiSecureFile").size());
        // Downloads each attachment through its link path and checks the byte count equals the
        // stored fileSizeBytes, so the upload arrived intact.
        for (JsonElement f : message.getAsJsonArray("apiSecureFile"))
            assertEquals(f.getAsJsonObject().get("fileSizeBytes").getAsInt(),
                    send("GET", new URL(f.getAsJsonObject().get("link").getAsString()).getPath(), null, true).getInputStream().readAllBytes().length);

        // The list is refreshed and waited on until it holds one row and settled() is true, before
        // the subject is read.
        list.refresh();
        ListView rows = list.findViewById(R.id.threads);
        StandIn.await(() -> rows.getAdapter().getCount() == 1 && settled());
        assertEquals("Rash", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void aFailedAttachmentUploadKeepsTheScreenToShowTheError() throws Exception {
        newUser("STANDIN1");
        openThreads().onOptionsItemSelected(new RoboMenuItem(R.id.create_thread));
        CreateSecureMessageThread create = StandIn.awaitStarted(CreateSecureMessageThread.class);
        ((EditText) create.findViewById(R.id.subject)).setText("Rash");
        ((EditText) create.findViewById(R.id.message)).setText("Is this normal?");
        attach(create, () -> create.findViewById(R.id.create_thread_attachment_icon).performClick(), 0);
        // Deletes the copies kept under cache/secure_messages, so the later upload has no file to
        // send.
        for (File picked : new File(create.getCacheDir(), "secure_messages").listFiles())
            picked.delete(); // the system clears the app's cache, so the upload fails
        create.onOptionsItemSelected(new RoboMenuItem(R.id.create_thread));
        awaitMessage(create, R.string.error_adding_message);
        // After the failed upload the screen shows error_adding_message and stays open rather than
        // finishing.
        assertFalse(create.isFinishing());
    }
}
