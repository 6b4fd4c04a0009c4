package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private static boolean shows(View view, String message) {
        if (view instanceof TextView && message.equals(((TextView) view).getText().toString()))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), message))
                return true;
        return false;
    }

    private static void change(ChangePassword screen, String current, String next, String confirm) {
        ((EditText) screen.findViewById(R.id.editCurrentPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.editNewPassword)).setText(next);
        ((EditText) screen.findViewById(R.id.editPasswordConfirm)).setText(confirm);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_change));
    }

    @Test
    public void newPasswordPassesTheChecksThenOnlyItLogsIn() throws Exception {
        String old = StandInServer.PASSWORD;
        PracticeSelectionTest.newUser("STANDIN1");
        AccountTest.open().changePassword(null);
        ChangePassword screen = StandIn.awaitStarted(ChangePassword.class);
        String[][] rejected = {{"", "", "", "changePasswordNeedOldPassword"}, {"Wrong123", "", "", "changePasswordOldPasswordIncorrect"},
                {old, "", "", "changePasswordNeedNewPassword"}, {old, "Fresh1234", "", "changePasswordNeedConfirmPassword"},
                {old, "Fresh1234", "Fresh1235", "changePasswordNewPassDoesntMatch"}, {old, "short1", "short1", "changePasswordNewPassInvalid"},
                {old, old, old, "changePasswordOldMatchesNew"}};
        for (String[] c : rejected) {
            change(screen, c[0], c[1], c[2]);
            String message = screen.getString(screen.getResources().getIdentifier(c[3], "string", screen.getPackageName()));
            StandIn.await(() -> shows(screen.getWindow().getDecorView(), message));
            Crouton.cancelAllCroutons();
        }
        change(screen, old, "Fresh1234", "Fresh1234");
        StandIn.await(() -> screen.isFinishing());
        assertEquals(screen.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("Fresh1234", CommonHelpers.getSavedPassword());
        String me = "/prm/rest/users/" + CommonHelpers.getSavedUsername();
        assertEquals(200, PracticeSelectionTest.send("GET", me, null).getResponseCode());
        CommonHelpers.setPassword(old);
        assertEquals(401, PracticeSelectionTest.send("GET", me, null).getResponseCode());
    }
}
