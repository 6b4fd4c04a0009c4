/*
 * Exercises sign-up under Robolectric against the StandIn server. The four steps collect names and
 * email, then phone and birth date, then the password, then the terms, and end on the verification
 * screen. All steps share the API user held by UserInformation, so setUp clears it, cancels
 * croutons and starts the server before every test. refused taps a step's next item and checks the
 * message shown. next pauses the previous step before building the following one from the intent
 * that step started.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.model.APIUser;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Crouton.cancelAllCroutons();
        UserInformation.userInfo().clearApiUserInfo();
    }

    @Test
    public void signUpInFourStepsCreatesTheAccountAndWaitsForVerification() throws Exception {
        // nanoTime keeps the email unique across runs, so the server never reports it as taken.
        String email = "u" + System.nanoTime() + "@example.com";
        Robolectric.buildActivity(Login.class).setup().get().onClickSignup(null);
        Registration01 names = StandIn.awaitStarted(Registration01.class);
        ResetPasswordTest.type(names, R.id.editFirstName, "Tess");
        ResetPasswordTest.type(names, R.id.editLastName, "Reg" + System.nanoTime());
        // The email is typed upper-case with surrounding spaces, yet the saved username must equal
        // the lower-case, trimmed form.
        ResetPasswordTest.type(names, R.id.email, " " + email.toUpperCase() + " ");
        names.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        Registration02 phone = next(names, Registration02.class);
        ResetPasswordTest.type(phone, R.id.editPhoneNumber, "5555550199");
        ResetPasswordTest.pickDate(phone.findViewById(R.id.editBirthDate), 1990, 4, 15);
        phone.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        RegistrationPassword password = next(phone, RegistrationPassword.class);
        ResetPasswordTest.type(password, R.id.password, "Secret123");
        ResetPasswordTest.type(password, R.id.passwordConfirmation, "Secret123");
        password.onOptionsItemSelected(new RoboMenuItem(R.id.action_next_password_confirmation));
        next(password, RegistrationTermsOfService.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        LoginTest.next(RegistrationVerification.class);
        assertEquals(email, CommonHelpers.getSavedUsername());
        assertEquals("Secret123", CommonHelpers.getSavedPassword());
        APIUser created = UserInformation.userInfo().getApiUser();
        assertEquals("Tess", created.getFirstName());
        // The phone number is stored as the ten typed digits.
        assertEquals("5555550199", created.getPhoneNumbers().get(0));
    }

    @Test
    public void eachStepShowsItsFieldErrors() throws Exception {
        Registration01 names = Robolectric.buildActivity(Registration01.class).setup().get();
        // Each refusal is fixed in turn, so the messages must appear in this order: missing first
        // name, invalid character, missing last name, missing email, malformed email, username
        // already taken.
        refused(names, R.id.action_next, R.string.error_noFirstName);
        ResetPasswordTest.type(names, R.id.editFirstName, "<Tess>");
        refused(names, R.id.action_next, R.string.error_nameInvalidCharacter);
        ResetPasswordTest.type(names, R.id.editFirstName, "Tess");
        refused(names, R.id.action_next, R.string.error_noLastName);
        ResetPasswordTest.type(names, R.id.editLastName, "Lee");
        refused(names, R.id.action_next, R.string.error_email_field_required);
        ResetPasswordTest.type(names, R.id.email, "tess@");
        refused(names, R.id.action_next, R.string.error_invalid_email);
        ResetPasswordTest.type(names, R.id.email, StandInServer.USER);
        refused(names, R.id.action_next, R.string.create_unavailable_username);

        Registration02 phone = Robolectric.buildActivity(Registration02.class).setup().get();
        refused(phone, R.id.action_next, R.string.error_no_phone);
        EditText number = phone.findViewById(R.id.editPhoneNumber);
        // Typing character by character runs the field's formatter. Digits beyond ten are dropped,
        // so the trailing "87" never appears in the text.
        for (char typed : "(555) 555-019987".toCharArray())
            number.getText().append(typed);
        assertEquals("(555) 555-0199", number.getText().toString());
        ResetPasswordTest.type(phone, R.id.editPhoneNumber, "5555550199");
        refused(phone, R.id.action_next, R.string.error_no_birthdate);

        RegistrationPassword password = Robolectric.buildActivity(RegistrationPassword.class).setup().get();
        int next = R.id.action_next_password_confirmation;
        refused(password, next, R.string.error_invalid_password);
        // The 20-character password is refused as too long. The lower-case-only password is then
        // refused as unacceptable.
        ResetPasswordTest.type(password, R.id.password, "Secret1234567890abcd");
        refused(password, next, R.string.error_password_too_long);
        ResetPasswordTest.type(password, R.id.password, "secretpassword");
        refused(password, next, R.string.error_unacceptable_password);
        ResetPasswordTest.type(password, R.id.password, "Secret123");
        ResetPasswordTest.type(password, R.id.passwordConfirmation, "Secret124");
        refused(password, next, R.string.error_password_match);
    }

    @Test
    public void duplicatePersonOffersToGoToLogin() throws Exception {
        // Fills the shared API user directly, so the terms step submits it without the earlier
        // screens. Only the username is fresh, and the server answers with the Account Exists
        // dialog.
        APIUser user = UserInformation.userInfo().getApiUser();
        user.setUserName("u" + System.nanoTime() + "@example.com");
        user.setPassword("Secret123");
        user.setFirstName("Ann");
        user.setLastName("Lee");
        user.setBirthdate(new DateTime(1984, 3, 12, 0, 0));
        RegistrationTermsOfService terms = Robolectric.buildActivity(RegistrationTermsOfService.class).setup().get();
        terms.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        // The dialog appears only after the request returns, so this polls for it.
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Account Exists", shadowOf(exists).getTitle());
        exists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.next(Login.class);
    }

    private static void refused(Activity step, int next, int message) throws Exception {
        step.onOptionsItemSelected(new RoboMenuItem(next));
        StandIn.assertShown(step, step.getString(message));
    }

    /** The next screen, once this one has paused as Android pauses it. */
    private static <T extends Activity> T next(Activity from, Class<T> to) throws Exception {
        Intent intent = LoginTest.next(to);
        // Pauses the previous step as Android does before the next screen resumes, so anything
        // that step does on pause has run before the next screen is built.
        new Instrumentation().callActivityOnPause(from);
        return Robolectric.buildActivity(to, intent).setup().get();
    }
}
