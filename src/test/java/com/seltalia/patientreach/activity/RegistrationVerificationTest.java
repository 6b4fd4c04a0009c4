/*
 * Tests the screen an unverified new user waits on after logging in. The first test checks that
 * the enter-code button opens ManualLink and that resend mails a six-digit code. It then marks the
 * user verified on the server and checks the screen moves to the practice list with a completion
 * toast, finishes, and keeps the username. The second test opens the screen from a verify view
 * intent. That start resends the code with no toast, while a later tap on resend does show one.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationVerificationTest {
    @Test
    public void waitsUntilVerifiedAndOffersResendAndLinking() throws Exception {
        StandIn.start();
        String user = LoginTest.newUser("@example.com", false);
        LoginTest.logIn(Robolectric.buildActivity(Login.class).setup().get(), user, StandInServer.PASSWORD);
        RegistrationVerification waiting = StandIn.awaitStarted(RegistrationVerification.class);
        waiting.onClickEnterCode(null);
        LoginTest.next(ManualLink.class);
        waiting.onClickResend(null);
        StandIn.await(() -> waiting.getString(R.string.verification_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The mail body must carry verificationCode as exactly six digits.
        assertTrue(StandIn.text("GET", "/standin/mail?user=" + user, null).matches(".*\"verificationCode\":\"\\d{6}\".*"));
        StandIn.text("POST", "/standin/verify?user=" + user, "");
        // After the server marks the user verified, the screen must move on by itself to
        // PracticeSelection.
        LoginTest.next(PracticeSelection.class);
        assertEquals(waiting.getString(R.string.verification_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(waiting.isFinishing());
        assertEquals(user, CommonHelpers.getSavedUsername());
    }

    @Test
    public void verifyLinkResendsTheCodeWithoutAToast() throws Exception {
        StandIn.start();
        String user = LoginTest.newUser("@example.com", false);
        LoginTest.logIn(Robolectric.buildActivity(Login.class).setup().get(), user, StandInServer.PASSWORD);
        LoginTest.next(RegistrationVerification.class);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("patientreach://verify"));
        // The view intent on its own must trigger a new code mail.
        ActivityController<RegistrationVerification> screen = Robolectric.buildActivity(RegistrationVerification.class, link).setup();
        StandIn.await(() -> StandIn.text("GET", "/standin/mail?user=" + user, null).contains("verificationCode"));
        // Waits one more second after the mail arrives, so a late toast would still be counted
        // before asserting none.
        long answered = System.currentTimeMillis() + 1000;
        StandIn.await(() -> System.currentTimeMillis() > answered);
        assertEquals(0, ShadowToast.shownToastCount());
        screen.get().onClickResend(null);
        StandIn.await(() -> screen.get().getString(R.string.verification_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Stops its retries, which would otherwise log in as the next test's user.
        screen.pause();
        screen.get().timer.cancel();
    }
}
