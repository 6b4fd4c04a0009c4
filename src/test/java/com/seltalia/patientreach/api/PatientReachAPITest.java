package com.seltalia.patientreach.api;

import static org.junit.Assert.*;

import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.model.APIUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PatientReachAPITest {
    private PatientReachAPI api;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        api = PatientReachAPI.getInstance();
    }

    @Test
    public void loginChecksThePassword() {
        api.setCredentials(StandInServer.USER, StandInServer.PASSWORD);
        APIUser user = api.getUser(StandInServer.USER);
        assertTrue(user.isVerified());
        api.setCredentials(StandInServer.USER, "wrong");
        try {
            api.getUser(StandInServer.USER);
            fail();
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }
    }
}
