/*
 * Drives Login and the screens it starts under Robolectric against the local server that StandIn
 * starts. The tests cover the empty form, automatic sign-in behind the lock pattern, typed
 * sign-in, field errors, the server's refusal, the lockout, the four-finger server picker, deep
 * links and logout. Each test first sets saved credentials, passcode or lockout through
 * CommonHelpers, then builds Login and follows the screens it starts. logIn fills the form and
 * clicks, next checks which screen was started, open routes a link through the package manager,
 * hold simulates fingers, and newUser creates accounts over REST.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        // Starts the local server the sign-in tests talk to.
        StandIn.start();
        // Clears croutons queued by an earlier test so they do not carry into this one's checks.
        Crouton.cancelAllCroutons();
    }

    @Test
    public void launcherShowsLoginFormWithoutSavedCredentials() {
        // Checks that Robolectric built the application from the PatientReach class before any
        // screen is created.
        assertTrue(RuntimeEnvironment.getApplication() instanceof PatientReach);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertNull(login.getSupportActionBar());
        assertEquals(View.VISIBLE, login.findViewById(R.id.editLoginEmail).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.buttonLogin).getVisibility());
        // Without saved credentials Login stays open instead of moving on.
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedCredentialsLogInBehindThePattern() throws Exception {
        // Saves the seed user's credentials, so Login signs in by itself through
        // AutoLoginActivity.
        StandIn.saveSeedUser();
        CommonHelpers.savePasscode("1235", StandInServer.USER);
        Robolectric.buildActivity(Login.class).setup();
        AutoLoginActivity auto = StandIn.awaitStarted(AutoLoginActivity.class);
        // AutoLoginActivity asks LockPatternActivity for a result, passing the saved passcode as
        // EXTRA_PATTERN to compare against.
        ShadowActivity.IntentForResult pattern = shadowOf(auto).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.class.getName(), pattern.intent.getComponent().getClassName());
        assertEquals("1235", new String(pattern.intent.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
        // Returning RESULT_OK acts as a correctly drawn pattern and lets sign-in go on to
        // PracticeSelection.
        shadowOf(auto).receiveResult(pattern.intent, Activity.RESULT_OK, null);
        StandIn.awaitStarted(PracticeSelection.class);
    }

    @Test
    public void logInShowsPracticesAndSavesCredentials() throws Exception {
        // A lockout older than 30 seconds no longer holds.
        CommonHelpers.getSharedPrefs().edit().putLong("loginlocked." + StandInServer.USER, System.currentTimeMillis() - 31000).apply();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        logIn(login, "Ann.Lee@Example.com", StandInServer.PASSWORD);
        next(PracticeSelection.class);
        // Login finishes once the practices screen starts, so Back does not return to the form.
        assertTrue(login.isFinishing());
        assertEquals(StandInServer.USER, CommonHelpers.getSavedUsername());
        assertEquals(StandInServer.PASSWORD, CommonHelpers.getSavedPassword());
    }

    @Test
    public void unverifiedUserGoesToVerificationWithoutSavingCredentials() throws Exception {
        // With verified false, the server holds this account as not yet verified.
        String user = newUser("@example.com", false);
        logIn(Robolectric.buildActivity(Login.class).setup().get(), user, StandInServer.PASSWORD);
        next(RegistrationVerification.class);
        // Credentials are saved only after a verified sign-in.
        assertNull(CommonHelpers.getSavedUsername());
    }

    @Test
    public void loginShowsFieldErrorsTheServersRefusalAndTheLockout() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The checks run in this order: the empty email is caught first, then the empty password,
        // then the server's refusal of a wrong password.
        logIn(login, "", "x");
        StandIn.assertShown(login, login.getString(R.string.error_email_field_required));
        logIn(login, StandInServer.USER, "");
        StandIn.assertShown(login, login.getString(R.string.error_invalid_password));
        logIn(login, StandInServer.USER, "wrong");
        StandIn.assertShown(login, "Invalid password for " + StandInServer.USER + ".");
        // A lockout stamped now, unlike the 31-second-old one in the earlier test, refuses even
        // the right password.
        CommonHelpers.setLoginLocked(StandInServer.USER);
        logIn(login, StandInServer.USER, StandInServer.PASSWORD);
        StandIn.assertShown(login, login.getString(R.string.lockout));
    }

    @Test
    public void fourFingerHoldOpensServerPickerWhoseHostIsSavedAndUsed() throws Exception {
        int port = StandIn.start().port();
        PatientReachAPI.getInstance().setBaseURL("127.0.0.1:1");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View screen = login.getWindow().getDecorView();
        // Three fingers held for seven seconds start no screen.
        hold(screen, 3);
        assertNull(shadowOf(login).getNextStartedActivity());
        // ACTION_UP ends the gesture, so the next hold begins from a single finger.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        hold(screen, 4);
        ServerPicker picker = StandIn.awaitStarted(ServerPicker.class);
        ((ListView) picker.findViewById(R.id.server_list)).setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        EditText host = picker.findViewById(R.id.custom_server_edit_text);
        host.setText("127.0.0.1:" + port);
        // Pressing Done in the host field saves the host and closes the picker.
        host.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(picker.isFinishing());
        // The typed host is saved as an https URL with the /prm path added.
        assertEquals("https://127.0.0.1:" + port + "/prm", CommonHelpers.getSavedBaseURL());
        logIn(login, StandInServer.USER, StandInServer.PASSWORD);
        next(PracticeSelection.class);
    }

    @Test
    public void deepLinksOpenResetWithItsCodeOrVerification() throws Exception {
        // Both the custom-scheme link and the https applink that wraps it must put K1 in the reset
        // field. For the applink, the trailing slash of "code=K1/" does not reach the field.
        for (String link : new String[]{"patientreach://reset?code=K1", "https://portal.example/applink?link=https://portal.example/reset?code=K1/"}) {
            open(link);
            // next returns the started intent, so ResetPassword is built from it and reads the
            // code.
            ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, next(ResetPassword.class)).setup().get();
            assertEquals("K1", ((EditText) reset.findViewById(R.id.editResetPasswordPswdKey)).getText().toString());
        }
        // The login link goes to verification. The extra pause and resume check that a second
        // resume does not open it again.
        open("patientreach://login").pause().resume();
        next(RegistrationVerification.class);
        // Each link opens its screen once, however often Login resumes; one without a target opens none.
        open("https://portal.example/applink");
        // Nothing was started, which also shows that no second verification screen came from the
        // earlier resume.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void logoutClearsSavedCredentialsAndNextStartShowsTheForm() throws Exception {
        StandIn.saveSeedUser();
        Robolectric.buildActivity(Login.class).setup();
        StandIn.awaitStarted(AutoLoginActivity.class);
        PracticeSelection practices = StandIn.awaitStarted(PracticeSelection.class);
        // Logout from the practices menu clears both saved values and returns to Login.
        practices.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        assertNull(CommonHelpers.getSavedUsername());
        assertNull(CommonHelpers.getSavedPassword());
        Login login = StandIn.awaitStarted(Login.class);
        // The returned Login stays open with the form, since nothing is saved to sign in with.
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.editLoginEmail).getVisibility());
    }

    /** Holds that many fingers on the screen for seven seconds. */
    private static void hold(View screen, int fingers) {
        // One ACTION_DOWN and then ACTION_POINTER_DOWN for each further finger, all at the same
        // point.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i < fingers; i++)
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN, 10, 10, 0));
        // Advances the main looper's clock by seven seconds, running any callbacks delayed within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    }

    /** Resolves a link as Android would and opens the screen it names. */
    private static ActivityController<Login> open(String link) {
        // The BROWSABLE category matches what a browser sends, so the manifest's link filters are
        // what route the link to Login.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(Login.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(Login.class, view).setup();
    }

    static void logIn(Login login, String email, String password) {
        ((EditText) login.findViewById(R.id.editLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editLoginPassword)).setText(password);
        View button = login.findViewById(R.id.buttonLogin);
        // performClick returns true only if a click listener ran, so a disabled or unwired button
        // fails here.
        assertTrue(button.isEnabled() && button.performClick());
    }

    /** Waits for the next screen the app starts and checks it is this one. */
    static Intent next(Class<?> screen) throws Exception {
        // An array holds the result because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        // Takes the first screen started since the last check. An earlier, unconsumed start
        // therefore fails the class assertion below.
        StandIn.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** A new account on the stand-in (name = u + time + suffix, password StandInServer.PASSWORD). */
    static String newUser(String suffix, boolean verified) throws Exception {
        // nanoTime keeps account names unique across tests that share the server.
        String name = "u" + System.nanoTime() + suffix;
        StandIn.text("POST", "/prm/rest/users", "{\"userName\":\"" + name + "\",\"password\":\"" + StandInServer.PASSWORD
                + "\",\"firstName\":\"" + name + "\",\"lastName\":\"Test\",\"birthdate\":\"1990-01-01\"}");
        // The server's verify endpoint marks the account as verified without the email round trip.
        if (verified)
            StandIn.text("POST", "/standin/verify?user=" + name, "");
        return name;
    }
}
