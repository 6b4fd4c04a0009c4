package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.model.MobileUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestAppointmentTest {
    @Test
    public void requestFormAsksForEachMissingFieldThenSends() throws Exception {
        String name = "req" + System.nanoTime() + "@example.com";
        standIn("POST", "/prm/rest/users", "{\"userName\":\"" + name + "\",\"password\":\"" + StandInServer.PASSWORD
                + "\",\"firstName\":\"Kim\",\"lastName\":\"" + name + "\",\"birthdate\":\"1990-01-01\"}", null);
        standIn("POST", "/standin/verify?user=" + name, "", null);
        String id = new JsonParser().parse(standIn("GET", "/prm/rest/users/" + name, null, name)).getAsJsonObject().get("apiUserIdx").getAsString();
        standIn("POST", "/prm/rest/users/link/" + id, "{\"linkCode\":\"" + StandInServer.LINK_CODE + "\"}", name);
        CommonHelpers.setUsername(name);
        CommonHelpers.setPassword(StandInServer.PASSWORD);

        assertTrue(AppointmentsTest.launch().onOptionsItemSelected(new RoboMenuItem(R.id.request_appointment)));
        RequestAppointment form = StandIn.awaitStarted(RequestAppointment.class);
        assertEquals("Ann Lee", ((TextView) form.findViewById(R.id.single_mobile_user)).getText().toString());
        assertEquals(form.getString(R.string.request_needs_date), send(form));
        form.findViewById(R.id.date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.getDatePicker().getMinDate() > System.currentTimeMillis() - 60000);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.request_needs_message), send(form));
        ((EditText) form.findViewById(R.id.message)).setText("Tooth ache on the left side");
        send(form);
        StandIn.await(form::isFinishing);
        assertEquals(form.getString(R.string.appointment_request_received), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestWithoutAPatientAsksForOne() throws Exception {
        AppointmentsTest.open();
        List<MobileUser> users = UserInformation.userInfo().getMobileUsersForSubscriber(1);
        UserInformation.userInfo().setUserMobileUsers(new ArrayList<MobileUser>());
        RequestAppointment form = Robolectric.buildActivity(RequestAppointment.class).setup().get();
        UserInformation.userInfo().setUserMobileUsers(users);
        assertEquals(form.getString(R.string.request_needs_patient), send(form));
    }

    private static String send(RequestAppointment form) {
        assertTrue(form.onOptionsItemSelected(new RoboMenuItem(R.id.request_appointment)));
        return ShadowToast.getTextOfLatestToast();
    }

    private static String standIn(String method, String path, String body, String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + StandIn.start().port() + path).openConnection();
        c.setRequestMethod(method);
        if (user != null)
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + StandInServer.PASSWORD).getBytes("UTF-8")));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }
}
