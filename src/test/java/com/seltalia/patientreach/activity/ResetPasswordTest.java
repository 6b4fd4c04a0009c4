/*
 * Robolectric tests for the password reset screen. One test runs the whole flow: it asks for a
 * reset key, opens the screen from the login dialog, fills the form from the mailed key, and ends
 * at practice selection with the new password saved. The other test submits the form again and
 * again and checks that problems are reported one at a time in a fixed order, ending with the
 * refusal of a wrong code. setUp starts StandIn before each test and clears leftover Crouton
 * messages.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Clears Crouton messages left by an earlier test so assertShown cannot match one of them.
        Crouton.cancelAllCroutons();
    }

    @Test
    public void resetWithCodeAndBirthDateLogsInWithTheNewPassword() throws Exception {
        String user = LoginTest.newUser("@example.com", true);
        // Asks for a reset key for the new user, so that StandIn records a mail for that user.
        StandIn.text("POST", "/prm/rest/users/settings/key", "{\"userName\":\"" + user + "\"}");
        // The regex matches the whole mail text and replaces it with its first group, so only the
        // word characters of the passwordKey value remain.
        String key = StandIn.text("GET", "/standin/mail?user=" + user, null).replaceAll(".*\"passwordKey\":\"(\\w+)\".*", "$1");
        Robolectric.buildActivity(Login.class).setup().get().onClickForgotPassword(null);
        // The neutral button of the dialog opened by onClickForgotPassword leads to ResetPassword,
        // which the next line waits for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ResetPassword reset = StandIn.awaitStarted(ResetPassword.class);
        type(reset, R.id.editResetPasswordEmail, user);
        // Months count from 0 here, so 0 is January.
        pickDate(reset.findViewById(R.id.editResetPasswordBirthdate), 1990, 0, 1);
        type(reset, R.id.editResetPasswordPswdKey, key);
        type(reset, R.id.editResetPasswordNewPswd, "NewPassw0rd");
        // Submitting goes through the action_reset menu item, as the toolbar would.
        reset.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset));
        LoginTest.next(PracticeSelection.class);
        assertEquals(reset.getString(R.string.password_reset_blurb), ShadowToast.getTextOfLatestToast());
        assertEquals("NewPassw0rd", CommonHelpers.getSavedPassword());
    }

    /**
     * Each refused step submits the form and expects one message, so the sequence fixes the check
     * order: email present, email valid, birth date, reset code, new password present, password
     * acceptable, and only then the code itself.
     */
    @Test
    public void fieldsAreCheckedInOrderAndAWrongCodeIsRefused() throws Exception {
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class).setup().get();
        refused(reset, R.string.error_email_field_required);
        type(reset, R.id.editResetPasswordEmail, "ann.lee");
        refused(reset, R.string.error_invalid_email);
        type(reset, R.id.editResetPasswordEmail, StandInServer.USER);
        refused(reset, R.string.error_no_birthdate);
        // Sets the date through the listener directly with no picker; month 3 is April.
        reset.onDateSet(null, 1984, 3, 12);
        refused(reset, R.string.error_no_reset_code);
        type(reset, R.id.editResetPasswordPswdKey, "WRONGKEY");
        refused(reset, R.string.error_no_new_password);
        type(reset, R.id.editResetPasswordNewPswd, "password");
        refused(reset, R.string.error_unacceptable_password);
        type(reset, R.id.editResetPasswordNewPswd, "NewPassw0rd");
        refused(reset, R.string.password_reset_invalid);
    }

    /**
     * onOptionsItemSelected must return true, which means the menu item was handled, before the
     * expected message is looked for on the screen.
     */
    private static void refused(ResetPassword reset, int message) throws Exception {
        assertTrue(reset.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset)));
        StandIn.assertShown(reset, reset.getString(message));
    }

    /**
     * Sets the text directly, so no key events or IME input take place.
     */
    static void type(android.app.Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Taps the date field and sets the picker that opens (month from 0). */
    static void pickDate(View field, int year, int month, int day) {
        // performClick returns true only if the field has a click listener; idling the main looper
        // then runs the work that shows the picker, so getLatestDialog finds it.
        assertTrue(field.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is set on the dialog and confirmed with the positive button; the second idle
        // runs whatever the confirmation posts to the main thread.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
