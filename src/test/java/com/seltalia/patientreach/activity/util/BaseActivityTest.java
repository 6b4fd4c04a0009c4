/*
 * Tests the pattern passcode that the app asks for after it returns from the background, driven
 * through Account. openAccount signs in, reaches Account from the practice home menu and drains
 * any requests queued at startup. backgroundAndBack pauses for 2.1 s before resuming. pattern
 * takes Account's latest request, runs a real LockPatternActivity for it by tapping grid cells and
 * hands its result back. answer checks the top dialog and presses a button. The shared account
 * controller means openAccount must run first, and each pattern call must follow a request.
 */
package com.seltalia.patientreach.activity.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.activity.Account;
import com.seltalia.patientreach.activity.Login;
import com.seltalia.patientreach.activity.PracticeHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Message of the dialog shown when the pattern screen is left with Back.
     */
    private static final String CANCELLED = "You need to enter a valid pattern or log out.";
    /**
     * Set by openAccount and used by every other helper.
     */
    private ActivityController<Account> account;

    /** Signs the seed user in and opens Account from the practice home menu. */
    private Account openAccount() throws Exception {
        StandIn.saveSeedUser();
        StandIn.signIn();
        StandIn.awaitStarted(PracticeHome.class).onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        // Account is built from the intent that practice home started, since Robolectric records
        // the intent and does not launch it.
        account = Robolectric.buildActivity(Account.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Drains requests queued while Account started, so later checks see only new ones.
        while (shadowOf(account.get()).getNextStartedActivityForResult() != null)
            ;
        return account.get();
    }

    /** Leaves the app for longer than the transition timer, then comes back. */
    private void backgroundAndBack() throws Exception {
        account.pause();
        Thread.sleep(2100);
        account.resume();
    }

    private Intent pattern(String cells) throws Exception {
        return pattern(cells, 0);
    }

    /** Runs the pattern screen Account asked for, taking this long: taps these cells then Done (null: Back), and hands its result back. */
    private Intent pattern(String cells, long millis) throws Exception {
        // Account is paused while the pattern screen is up, as it would be on a real switch, and
        // millis lets the time spent there run past the timer.
        ShadowActivity.IntentForResult asked = shadowOf(account.get()).getNextStartedActivityForResult();
        account.pause();
        Thread.sleep(millis);
        LockPatternActivity lock = Robolectric.buildActivity(LockPatternActivity.class, asked.intent).setup().get();
        // The content's first child holds three rows of cells at children 1 to 3 and Done at child
        // 4; cell c maps to index c−'1', so '5' gives 4, which is row child 2, column 1.
        ViewGroup grid = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; cells != null && i < cells.length(); i++)
            ((ViewGroup) grid.getChildAt(1 + (cells.charAt(i) - '1') / 3)).getChildAt((cells.charAt(i) - '1') % 3).performClick();
        // A null pattern presses Back, which cancels the screen.
        if (cells == null)
            lock.onBackPressed();
        else
            grid.getChildAt(4).performClick();
        // The lock screen's own result code and intent go back to Account as the answer to its
        // request.
        shadowOf(account.get()).receiveResult(asked.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        account.resume();
        return asked.intent;
    }

    /** Checks the message of the dialog on top and presses one of its buttons. */
    private static void answer(String message, int button) {
        // Idling first lets a dialog show before it is read; button 0 only checks the message, and
        // the last idle runs the click's callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        if (button != 0)
            dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitLoggedIn() throws Exception {
        // The progress dialog must read "Logging in...", and assertSame checks that no other
        // dialog opened while it was up.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Logging in...", shadowOf((ProgressDialog) progress).getMessage().toString());
        StandIn.await(() -> !progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    private String passcodeShown() {
        return ((TextView) account.get().findViewById(R.id.redacted_passcode)).getText().toString();
    }

    @Test
    public void patternSetFromAccountIsAskedAfterTheBackgroundAndRemovedAgain() throws Exception {
        // managePasscode is called with a null view.
        openAccount().managePasscode((View) null);
        answer("For additional security, you can set a pattern passcode that will be required when entering the app."
                + "  Would you like to enable a pattern passcode?", AlertDialog.BUTTON_NEGATIVE);
        // "1235" taps cells 1, 2, 3 and 5, and four bullets then stand for the saved pattern.
        pattern("1235");
        assertEquals("\u2022\u2022\u2022\u2022", passcodeShown());

        backgroundAndBack();
        pattern("1236", 2100); // over 2 s on the pattern screen: coming back must not ask again over the dialog
        assertNull(shadowOf(account.get()).getNextStartedActivityForResult());
        // The wrong-pattern dialog's negative button reads "Log Out", and its positive button
        // retries.
        assertEquals("Log Out", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        answer("You have entered an incorrect pattern.  Would you like to try again?", AlertDialog.BUTTON_POSITIVE);
        pattern("1235");
        awaitLoggedIn();

        Thread.sleep(3000); // a pattern request within 3 s of the last one is ignored
        account.get().managePasscode((View) null);
        // The negative button leads to a pattern check before removal.
        answer("You have an existing pattern passcode.  Would you like to remove it?", AlertDialog.BUTTON_NEGATIVE);
        pattern("1235");
        // Only the message is checked; no button is pressed.
        answer("Passcode removed", 0);
        assertEquals("None", passcodeShown());
    }

    @Test
    public void savedPatternIsAskedForCaseBlindAndACancelOffersTryAgainAtOnceOrLogOut() throws Exception {
        openAccount();
        // With no passcode saved, coming back asks for no pattern but still logs in again.
        backgroundAndBack();
        assertNull(shadowOf(account.get()).getNextStartedActivityForResult());
        awaitLoggedIn();

        // The passcode is saved under the upper-cased username, so being asked for it shows that
        // usernames are matched without regard to case.
        CommonHelpers.savePasscode("1235", StandInServer.USER.toUpperCase());
        backgroundAndBack();
        Intent asked = pattern(null);
        // The request compares against the saved pattern, which is passed as its characters.
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, asked.getAction());
        assertArrayEquals("1235".toCharArray(), asked.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
        // The positive button reopens the pattern screen at once, so pattern(null) can run again
        // without another trip to the background.
        answer(CANCELLED, AlertDialog.BUTTON_POSITIVE);
        pattern(null);
        // The negative button logs out: Login is started and the saved credentials are gone.
        answer(CANCELLED, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(CommonHelpers.userCredentialsAvailable());
    }
}
