/*
 * Tests the secure message thread screen: showing text, file and reply bubbles; composing text
 * mixed with gallery and camera images, sending it, and later showing the next reply; splitting a
 * draft into parts; and the pattern lock on return from the background. attach opens the
 * attachment dialog, picks an item and returns a result for the request the screen started. For
 * the camera, it writes the picture to the path that MediaStoreProvider recorded when the screen
 * called the media store. text and file rebuild row views through the adapter to read bubbles.
 */
package com.seltalia.patientreach.activity;

import static com.seltalia.patientreach.StandIn.call;
import static com.seltalia.patientreach.StandIn.newUser;
import static com.seltalia.patientreach.StandIn.send;
import static com.seltalia.patientreach.StandIn.shows;
import static com.seltalia.patientreach.activity.SecureMessageThreadListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.haibison.android.lockpattern.LockPatternActivity;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.model.SecureMessage;
import com.seltalia.patientreach.model.Subscriber;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecureMessageThreadTest {
    /** The media store, which Android asks to scan a file:// camera output into a content Uri (it gives none here). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds the arg of the latest call; static so that attach can read it after the screen
         * called the provider.
         */
        static String scanned;

        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            return new Bundle();
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The other provider operations do nothing: they return null or 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** A JPEG as a camera or gallery app writes it. */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all black, which is enough to make a valid 400x300 JPEG.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpeg", out);
        return out.toByteArray();
    }

    /** Opens the add-attachment dialog and picks a picture from the gallery (item 0) or the camera (item 1). */
    static void attach(Activity screen, Runnable openDialog, int item) throws Exception {
        // The provider must be registered under the media store authority before the dialog opens,
        // so the screen's call reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        openDialog.run();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The request the screen started; its intent is passed back in receiveResult so the result
        // matches that request.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Intent result = new Intent();
        if (item == 0) {
            // Gallery: the picture is written into the app's files directory and returned as the
            // file Uri in the result's data.
            File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.jpg");
            Files.write(picked.toPath(), jpeg());
            result.setData(Uri.fromFile(picked));
        } else {
            // Camera: the result intent stays empty and the JPEG goes to the path the screen gave
            // the media store; if the provider was never called, scanned is null and new
            // File(null) throws NullPointerException.
            Files.write(new File(MediaStoreProvider.scanned).toPath(), jpeg());
        }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, result);
    }

    static String text(ListView rows, int row) {
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.bubble_text)).getText().toString();
    }

    static ImageView file(ListView rows, int row) {
        return rows.getAdapter().getView(row, null, rows).findViewById(R.id.bubble);
    }

    @Test
    public void showsBubblesSendsTextWithGalleryAndCameraImagesAndShowsTheNextReply() throws Exception {
        int user = newUser("STANDIN1");
        String threads = "/prm/rest/subscribers/1/secureMsgs/messagethreads/" + user;
        // One message with one PDF attachment; the reply below adds a second message.
        int id = call("POST", threads, "{'subject':'Results','message':'Report attached','destination':1,'sentBy':2,"
                + "'apiSecureFile':[{'fileName':'report.pdf','mimeType':'application/pdf','title':'Report'}]}").get("portalMsgThreadIdx").getAsInt();
        call("POST", "/standin/reply?thread=" + id, "Thanks");
        ActivityController<SecureMessageThread> screen = openThread(openThreads(), 0);
        SecureMessageThread thread = screen.get();
        ListView rows = thread.findViewById(R.id.thread);
        // Three rows come from two messages: the text, the PDF as its own file bubble, and the
        // reply.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Report attached", text(rows, 0));
        assertEquals(R.drawable.pdf, shadowOf(file(rows, 1).getDrawable()).getCreatedFromResId());
        assertEquals("Thanks", text(rows, 2));

        // Camera permission is granted before the camera item is picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EditText message = thread.findViewById(R.id.message);
        // Text and images alternate: "Look", gallery image, "and", camera image.
        message.append("Look");
        attach(thread, () -> thread.findViewById(R.id.thread_add_attachment).performClick(), 0);
        message.append("and");
        attach(thread, () -> thread.findViewById(R.id.thread_add_attachment).performClick(), 1);
        thread.findViewById(R.id.send).performClick();
        File cache = new File(thread.getCacheDir(), "secure_messages");
        // Waits at most 750 × 20 ms = 15 s while the secure_messages cache directory exists.
        for (int i = 0; i < 750 && cache.exists(); i++)
            Thread.sleep(20); // the send runs on to its end; the list's rows change only when the main thread runs
        // Still 3 rows, because the list has not run on the main thread since the send.
        assertEquals(3, rows.getAdapter().getCount());
        StandIn.await(() -> message.length() == 0 && settled());
        JsonArray stored = call("GET", threads, null).getAsJsonArray("apiSecureMsgThread").get(0).getAsJsonObject().getAsJsonArray("apiSecureMsg");
        // Six stored messages: the first message with its PDF, "Thanks", then "Look", the gallery
        // image, "and" and the camera image, so indexes 3 and 5 hold the images.
        assertEquals(6, stored.size());
        assertEquals("Look", stored.get(2).getAsJsonObject().get("message").getAsString());
        assertEquals("and", stored.get(4).getAsJsonObject().get("message").getAsString());
        for (int i : new int[]{3, 5}) {
            String link = stored.get(i).getAsJsonObject().getAsJsonArray("apiSecureFile").get(0).getAsJsonObject().get("link").getAsString();
            // Fetches each image's link path from StandIn as raw bytes and requires a non-empty
            // body.
            assertTrue(send("GET", new URL(link).getPath(), null, true).getInputStream().readAllBytes().length > 0);
        }

        call("POST", "/standin/reply?thread=" + id, "Got them");
        Thread.sleep(20000); // the thread refreshes every 20 s
        // Eight rows: the earlier three, four sent parts and the new reply at row 7.
        StandIn.await(() -> rows.getAdapter().getCount() == 8);
        assertEquals("Got them", text(rows, 7));
        // Rows 0 to 7 are Report text, PDF, Thanks, Look, gallery, and, camera, Got them, so the
        // images are rows 4 and 6.
        ImageView gallery = file(rows, 4), camera = file(rows, 6);
        // Images load asynchronously, so both drawables are awaited before the tap.
        StandIn.await(() -> gallery.getDrawable() != null && camera.getDrawable() != null);
        rows.performItemClick(gallery, 4, 4);
        Intent viewer = shadowOf(thread).getNextStartedActivity();
        assertEquals(FullDisplayImageActivity.class.getName(), viewer.getComponent().getClassName());
        // Index 1 counts file links in thread order: the PDF is 0 and the gallery image is 1.
        assertEquals(1, viewer.getIntExtra("fileLinksIndex", -1));
        screen.pause();
    }

    /**
     * Writes each part as its text or, for an image part, the size of its first file, each
     * followed by '|'; for example, image files of 100 and 101 bytes give "100|101|".
     */
    static String describe(List<SecureMessage> messages) {
        StringBuilder parts = new StringBuilder();
        for (SecureMessage m : messages)
            parts.append(m.getMessage() != null ? m.getMessage() : m.getApiSecureFile().get(0).getFileSizeBytes()).append('|');
        return parts.toString();
    }

    @Test
    public void aReplyIsSplitAtEachImageAndADeletedImageTakesItsFileAlong() throws Exception {
        Subscriber practice = new Gson().fromJson("{'subscriberIdx':1,'themeColor':'#1E88E5'}", Subscriber.class);
        // UserInformation gets one practice, set as current, before the screen is built.
        UserInformation.userInfo().setSubscribers(Collections.singletonList(practice));
        UserInformation.userInfo().setCurrentSubscriber(practice);
        ActivityController<SecureMessageThread> controller = Robolectric.buildActivity(SecureMessageThread.class,
                new Intent().putExtra("thread", new com.seltalia.patientreach.model.SecureMessageThread())).setup();
        SecureMessageThread screen = controller.get();
        EditText text = screen.findViewById(R.id.message);
        // The draft starts with two spaces, and three files of 100, 101 and 102 bytes are picked,
        // with " mid " typed before the third.
        text.append("  ");
        for (int i = 0; i < 3; i++) {
            File picked = new File(screen.getCacheDir(), "picked" + i);
            Files.write(picked.toPath(), new byte[100 + i]);
            if (i == 2)
                text.append(" mid ");
            screen.onImagePicked(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), picked);
        }
        text.append("end");
        List<SecureMessage> parts = screen.getMessagesToSend();
        // The spaces-only text before the first image gives no part, two adjacent images give no
        // empty part between them, and " mid " keeps its spaces.
        assertEquals("100|101| mid |102|end|", describe(parts));
        // Every part of one send carries the same sent time.
        for (SecureMessage part : parts)
            assertEquals(parts.get(0).getSentDateTime(), part.getSentDateTime());
        // Each image counts as one character: "  " at 0–1, images at 2 and 3, " mid " at 4–8, the
        // third image at 9, so deleting 3 to 4 removes the second image along with its file.
        text.getText().delete(3, 4);
        assertEquals("100| mid |102|end|", describe(screen.getMessagesToSend()));
        // After the delete, the third image is at 8 and the first at 2, so "x" at 8 ends " mid "
        // and "y" at 3 starts it.
        text.getText().insert(8, "x"); // typed right before and right after an image
        text.getText().insert(3, "y");
        assertEquals("100|y mid x|102|end|", describe(screen.getMessagesToSend()));
        controller.pause();
    }

    @Test
    public void aPatternEnteredOnTheThreadLogsInAgainAndAddsNoAttachment() throws Exception {
        int user = newUser("STANDIN1");
        call("POST", "/prm/rest/subscribers/1/secureMsgs/messagethreads/" + user, "{'subject':'Lock','message':'m','destination':1,'sentBy':2}");
        ActivityController<SecureMessageThread> screen = openThread(openThreads(), 0);
        // A passcode saved for the signed-in username makes the next return from the background
        // ask for the pattern.
        CommonHelpers.savePasscode("1235", CommonHelpers.getSavedUsername());
        screen.pause();
        ((PatientReach) screen.get().getApplication()).wasInBackground = true;
        screen.resume();
        ShadowActivity.IntentForResult pattern = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.class.getName(), pattern.intent.getComponent().getClassName());
        // An OK result with an empty intent stands for a matched pattern.
        shadowOf(screen.get()).receiveResult(pattern.intent, Activity.RESULT_OK, new Intent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // logging in again
        StandIn.await(() -> settled());
        // The pattern's result must not be handled as a picked attachment, so no attachment error
        // may show.
        assertFalse(shows(screen.get(), screen.get().getString(R.string.attachment_could_not_be_added)));
        screen.pause();
    }
}
