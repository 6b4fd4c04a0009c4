package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.keyboardsurfer.android.widget.crouton.Crouton;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private ForgotPassword forgot;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Drops croutons still queued from earlier tests, so assertShown matches only messages
        // from this test.
        Crouton.cancelAllCroutons();
        Robolectric.buildActivity(Login.class).setup().get().onClickForgotPassword(null);
        // Login first shows a dialog, and its positive button is what opens ForgotPassword.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        forgot = StandIn.awaitStarted(ForgotPassword.class);
    }

    @Test
    public void requestsAKeyByEmailOrUserNameThenOpensReset() throws Exception {
        // Runs once with an email-style user name and once with a plain one; both must work.
        for (String suffix : new String[]{"@example.com", ""}) {
            String user = LoginTest.newUser(suffix, true);
            request(user);
            ResetPassword reset = StandIn.awaitStarted(ResetPassword.class);
            assertEquals(user, ((EditText) reset.findViewById(R.id.editResetPasswordEmail)).getText().toString());
            assertEquals(forgot.getString(R.string.instructions_sent), ShadowToast.getTextOfLatestToast());
            assertTrue(StandIn.text("GET", "/standin/mail?user=" + user, null).contains("\"passwordKey\":\""));
        }
    }

    @Test
    public void unknownNamesAndEmptyFieldAreRefused() throws Exception {
        // A name without "@" that matches no user is refused locally as an invalid email.
        request("nobody" + System.nanoTime());
        StandIn.assertShown(forgot, "Please enter a valid email address");
        // A well-formed but unknown email reaches the server and comes back as the generic network
        // error.
        request("nobody" + System.nanoTime() + "@example.com");
        StandIn.assertShown(forgot, forgot.getString(R.string.generic_network_error));
        EditText field = forgot.findViewById(R.id.editForgotPasswordEmail);
        field.setText("");
        assertFalse(forgot.findViewById(R.id.buttonRequestKey).isEnabled());
        // The button is disabled for an empty field, but the keyboard's Go action still runs the
        // check and shows the message.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        StandIn.assertShown(forgot, "Please enter a valid email address");
    }

    private void request(String name) {
        ((EditText) forgot.findViewById(R.id.editForgotPasswordEmail)).setText(name);
        View button = forgot.findViewById(R.id.buttonRequestKey);
        // performClick returns true only if a click listener ran, so this also proves the button
        // is wired.
        assertTrue(button.isEnabled() && button.performClick());
    }
}
