package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;

import com.seltalia.patientreach.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    @Test
    public void savedCredentialsLogInAndShowThePractices() throws Exception {
        StandIn.start();
        StandIn.saveSeedUser();
        Robolectric.buildActivity(Login.class).setup();
        StandIn.awaitStarted(AutoLoginActivity.class);
        PracticeSelection practices = StandIn.awaitStarted(PracticeSelection.class);
        assertNotNull(practices);
    }
}
