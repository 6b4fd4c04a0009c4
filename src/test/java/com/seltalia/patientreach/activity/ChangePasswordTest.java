package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    /**
     * Overwrites all three fields on every call, so each table row is tested without text left
     * over from the previous row.
     */
    private static void change(ChangePassword screen, String current, String next, String confirm) {
        ((EditText) screen.findViewById(R.id.editCurrentPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.editNewPassword)).setText(next);
        ((EditText) screen.findViewById(R.id.editPasswordConfirm)).setText(confirm);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_change));
    }

    @Test
    public void newPasswordPassesTheChecksThenOnlyItLogsIn() throws Exception {
        String old = StandInServer.PASSWORD;
        StandIn.newUser("STANDIN1");
        AccountTest.open().changePassword(null);
        ChangePassword screen = StandIn.awaitStarted(ChangePassword.class);
        // Each row is {current, new, confirm, string resource name}. Rows go down the order of
        // checks, so each row passes the checks before it and fails only the one named. "short1"
        // fails the new-password rule, and reusing the old password fails the old-matches-new
        // check.
        String[][] rejected = {{"", "", "", "changePasswordNeedOldPassword"}, {"Wrong123", "", "", "changePasswordOldPasswordIncorrect"},
                {old, "", "", "changePasswordNeedNewPassword"}, {old, "Fresh1234", "", "changePasswordNeedConfirmPassword"},
                {old, "Fresh1234", "Fresh1235", "changePasswordNewPassDoesntMatch"}, {old, "short1", "short1", "changePasswordNewPassInvalid"},
                {old, old, old, "changePasswordOldMatchesNew"}};
        for (String[] c : rejected) {
            change(screen, c[0], c[1], c[2]);
            // Looks up the resource id from its name at run time, so the table can hold names
            // rather than R.string constants.
            String message = screen.getString(screen.getResources().getIdentifier(c[3], "string", screen.getPackageName()));
            StandIn.assertShown(screen, message);
        }
        change(screen, old, "Fresh1234", "Fresh1234");
        StandIn.await(() -> screen.isFinishing());
        // Success finishes the screen and shows the password_changed toast, and the new password
        // is stored locally.
        assertEquals(screen.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("Fresh1234", CommonHelpers.getSavedPassword());
        String me = "/prm/rest/users/" + CommonHelpers.getSavedUsername();
        assertEquals(200, StandIn.send("GET", me, null, true).getResponseCode());
        // Sets the stored password back to the old one, so the same request now uses the old
        // credential and must get 401.
        CommonHelpers.setPassword(old);
        assertEquals(401, StandIn.send("GET", me, null, true).getResponseCode());
    }
}
