/*
 * Checks the Account screen end to end against the server started by StandIn. A freshly created
 * user with one linked practice signs in, and Account shows that user's profile. Its buttons start
 * the expected screens, a second link code adds a practice, and logout takes effect only after the
 * confirming button. open reaches Account from the practice home menu, and next reads the started
 * intents one at a time.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** Signs the saved user in and opens Account from the practice home menu. */
    static Account open() throws Exception {
        StandIn.signIn();
        StandIn.awaitStarted(PracticeHome.class).onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        return StandIn.awaitStarted(Account.class);
    }

    private static Intent next() {
        // Each call removes one intent from the application's queue of started activities. It
        // therefore returns the screen started by the step just before it, or null when none was
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void accountShowsTheProfileOpensItsScreensLinksAPracticeAndLogsOutAfterConfirming() throws Exception {
        // Must run before open, because it saves the new user's credentials that the sign-in then
        // uses.
        StandIn.newUser("STANDIN1");
        Account account = open();
        assertEquals("Pat Lee", ((TextView) account.findViewById(R.id.user_full_name)).getText().toString());
        assertEquals(CommonHelpers.getSavedUsername(), ((TextView) account.findViewById(R.id.email)).getText().toString());
        // The ten digits saved by newUser come back formatted with parentheses and a dash.
        assertEquals("(555) 555-0199", ((TextView) account.findViewById(R.id.phone)).getText().toString());
        assertEquals("1.4.2", ((TextView) account.findViewById(R.id.version)).getText().toString());
        assertEquals("None", ((TextView) account.findViewById(R.id.redacted_passcode)).getText().toString());

        account.changePassword(null);
        assertEquals(ChangePassword.class.getName(), next().getComponent().getClassName());
        account.showInsuranceCardList(null);
        assertEquals(InsuranceCardList.class.getName(), next().getComponent().getClassName());
        account.sendFeedback(null);
        assertEquals(Intent.ACTION_SENDTO, next().getAction());

        account.linkPractice(null);
        ManualLink link = StandIn.awaitStarted(ManualLink.class);
        ((EditText) link.findViewById(R.id.link_code)).setText("STANDIN2");
        link.onClickLink(null);
        // The list is expected to hold two practices: the one linked by newUser and the one just
        // linked.
        assertEquals(2, ((ListView) StandIn.awaitStarted(PracticeSelection.class).findViewById(android.R.id.list)).getCount());

        account.logout(null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log out " + CommonHelpers.getSavedUsername() + "?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main looper so that whatever the dialog's button handler posted has happened
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(account.isFinishing());
        account.logout(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Login.class.getName(), next().getComponent().getClassName());
        assertTrue(account.isFinishing());
        // Confirming logout also clears the saved credentials, not just the screen.
        assertFalse(CommonHelpers.userCredentialsAvailable());
    }
}
