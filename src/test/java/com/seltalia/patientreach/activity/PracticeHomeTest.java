/*
 * Checks PracticeHome for a signed-in user whose first practice has written one unread message.
 * The first test walks the screen in order: header and practice details, the slide-up panel, the
 * address and phone dialogs, and the add-to-contacts permission flow. It then checks the website
 * intent, the activity each row opens, and the secure-message row toggled through onNewIntent. The
 * second test opens the screen with the user info cleared. dialogOf and opened each tap a view,
 * then return the dialog it shows or the class name of the activity it starts.
 */
package com.seltalia.patientreach.activity;

import static com.seltalia.patientreach.StandIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.UserInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PracticeHomeTest {
    /** Taps the view, then returns the dialog it opens. */
    private static AlertDialog dialogOf(View view) {
        view.performClick();
        // Idling the main looper runs posted work, so the dialog exists before the latest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String opened(View view) {
        view.performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the
        // activity started by this tap.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeShowsThePracticeItsPanelDialogsContactWebsiteAndRowsWithBadges() throws Exception {
        // Seeds one unread message from practice 1, which is why the messages badge is awaited as
        // "1".
        PracticeSelectionTest.practiceWrites(StandIn.newUser("STANDIN1"), 1);
        StandIn.signIn();
        PracticeHome home = StandIn.awaitStarted(PracticeHome.class);

        assertEquals("Riverside Family Practice", home.getSupportActionBar().getTitle());
        assertEquals("(555) 555-0100", text(home, R.id.phone_text));
        assertTrue(text(home, R.id.address_text).startsWith("100 Main Street\nSuite 200\nSpringfield"));
        // The bar colour is compared as a full-alpha ARGB int.
        assertEquals(0xFF1E88E5, ((ColorDrawable) home.findViewById(R.id.top_image_bar).getBackground()).getColor());
        assertNotNull(((android.widget.ImageView) home.findViewById(R.id.imagePracticeImage)).getDrawable());
        assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) home.findViewById(R.id.imageViewAppointments)).getDrawable()).getBitmap());
        StandIn.await(() -> text(home, R.id.practice_home_messages_notification_count).equals("1"));

        View panel = home.findViewById(R.id.practice_information_detail);
        // The slide-up button opens the detail panel; tapping the practice image closes it again.
        home.findViewById(R.id.buttonSlideUp).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        home.findViewById(R.id.imagePracticeImage).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        assertEquals(text(home, R.id.address_text), shadowOf(dialogOf(home.findViewById(R.id.address))).getMessage().toString());
        assertEquals("(555) 555-0100", shadowOf(dialogOf(home.findViewById(R.id.phone))).getMessage().toString());
        // The contact dialog's positive button asks for WRITE_CONTACTS with request code 100. The
        // grant is delivered by calling onRequestPermissionsResult directly with that same code.
        dialogOf(home.findViewById(R.id.contact_linear_layout)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        home.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Riverside Family Practice was added to your contacts.", ShadowToast.getTextOfLatestToast());
        // Adding the contact is recorded as a batch of four operations against the contacts
        // authority.
        assertEquals(4, shadowOf(home.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());

        // The website row starts a view intent whose data is the practice's site address.
        home.findViewById(R.id.web_linear_layout).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://riverside.example", web.getDataString());
        // Each of these rows must start its own activity. Because each call consumes its intent,
        // an extra start would shift the results.
        assertEquals(SecureMessageThreadList.class.getName(), opened(home.findViewById(R.id.textViewSecureMessages)));
        assertEquals(Appointments.class.getName(), opened(home.findViewById(R.id.textViewAppointments)));
        assertEquals(MakePayment.class.getName(), opened(home.findViewById(R.id.textViewPayments)));
        assertEquals(SecureDocuments.class.getName(), opened(home.findViewById(R.id.secure_documents_cell)));

        UserInformation.userInfo().getCurrentSubscriber().setSecureMsgsEnabled(false); // as for a practice without PRM
        // onNewIntent re-reads the current subscriber, so the secure-message row follows the flag
        // each time it is set.
        home.onNewIntent(new Intent());
        assertEquals(View.GONE, home.findViewById(R.id.secure_message_cell).getVisibility());
        UserInformation.userInfo().getCurrentSubscriber().setSecureMsgsEnabled(true);
        home.onNewIntent(new Intent());
        assertEquals(View.VISIBLE, home.findViewById(R.id.secure_message_cell).getVisibility());
    }

    @Test
    public void homeWithoutACurrentPracticeShowsTheBareScreen() throws Exception {
        StandIn.start();
        // Once the user info is cleared there is no current practice, so the title falls back to
        // "Home" and the payments badge stays invisible.
        UserInformation.userInfo().clearApiUserInfo(); // as a log out leaves it
        PracticeHome home = Robolectric.buildActivity(PracticeHome.class).setup().get();
        assertEquals("Home", home.getSupportActionBar().getTitle());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.payments_home_notification).getVisibility());
    }
}
