/*
 * Drives the manual practice-link screen under Robolectric against the StandIn server. One test
 * logs in, reaches ManualLink through the account preferences and checks that a valid link code
 * adds a practice. The other test enters a code the user already has and then an unknown code, and
 * checks the error message for each. setUp runs before every test: it starts the server and
 * cancels any queued croutons, so messages left by an earlier test are gone. The private link
 * helper types the code and taps the link button.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.UserInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ManualLinkTest {
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Crouton.cancelAllCroutons();
    }

    @Test
    public void linkCodeAddsThePracticeAfterReLogin() throws Exception {
        LoginTest.logIn(Robolectric.buildActivity(Login.class).setup().get(), LoginTest.newUser("@example.com", true), StandInServer.PASSWORD);
        // Opens the preferences menu item on the practice list; each awaitStarted call returns the
        // next screen in the chain from the practice list through Account to ManualLink.
        StandIn.awaitStarted(PracticeSelection.class).onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        StandIn.awaitStarted(Account.class).linkPractice(null);
        ManualLink link = StandIn.awaitStarted(ManualLink.class);
        link(link, StandInServer.LINK_CODE);
        // After a successful link the app ends up back on the practice list, and the latest toast
        // must then be practice_linked.
        LoginTest.next(PracticeSelection.class);
        assertEquals(link.getString(R.string.practice_linked), ShadowToast.getTextOfLatestToast());
        // The user's first practice must now be the one with subscriber index 2, which shows that
        // the linked code added it.
        assertEquals(2, UserInformation.userInfo().getSubscribers().get(0).getSubscriberIdx());
    }

    @Test
    public void linkedOrUnknownCodesAreRefused() throws Exception {
        LoginTest.logIn(Robolectric.buildActivity(Login.class).setup().get(), StandInServer.USER, StandInServer.PASSWORD);
        LoginTest.next(PracticeSelection.class);
        ManualLink link = Robolectric.buildActivity(ManualLink.class).setup().get();
        // The seeded user already has the practice for this code, so the expected refusal is
        // practice_conflict rather than not-found.
        link(link, "STANDIN1");
        StandIn.assertShown(link, link.getString(R.string.practice_conflict));
        link(link, "NOSUCHCODE");
        StandIn.assertShown(link, link.getString(R.string.practice_not_found));
    }

    private static void link(ManualLink link, String code) {
        ((EditText) link.findViewById(R.id.link_code)).setText(code);
        View button = link.findViewById(R.id.link_button);
        // isEnabled is checked first, so a disabled button fails here instead of the click doing
        // nothing. performClick returns true only when a click listener actually ran.
        assertTrue(button.isEnabled() && button.performClick());
    }
}
