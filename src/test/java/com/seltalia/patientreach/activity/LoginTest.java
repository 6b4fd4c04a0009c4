package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;

import android.view.View;

import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void launcherShowsLoginFormWithoutSavedCredentials() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PatientReach);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.editLoginEmail).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.buttonLogin).getVisibility());
        assertFalse(login.isFinishing());
    }
}
