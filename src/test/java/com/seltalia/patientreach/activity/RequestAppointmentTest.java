/*
 * Tests the appointment request form opened from the appointments menu. Sending refuses with a
 * toast for each missing field in turn: date first, then message. Once both are filled the request
 * goes out, the form finishes and a received toast shows. A second test builds the form with no
 * patients for the practice and expects the missing-patient refusal. send taps the request item
 * and returns the latest toast, which carries each refusal.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.model.MobileUser;

import java.util.ArrayList;
import java.util.List;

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
        StandIn.newUser(StandInServer.LINK_CODE);
        assertTrue(AppointmentsTest.launch().onOptionsItemSelected(new RoboMenuItem(R.id.request_appointment)));
        RequestAppointment form = StandIn.awaitStarted(RequestAppointment.class);
        // With one patient for the practice, the form shows that patient's name in
        // single_mobile_user.
        assertEquals("Ann Lee", ((TextView) form.findViewById(R.id.single_mobile_user)).getText().toString());
        assertEquals(form.getString(R.string.request_needs_date), send(form));
        form.findViewById(R.id.date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's minimum date must be no earlier than one minute ago, so past days cannot be
        // chosen.
        assertTrue(picker.getDatePicker().getMinDate() > System.currentTimeMillis() - 60000);
        // Accepting the picker's default date fills the date, and the next refusal moves on to the
        // message.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.request_needs_message), send(form));
        ((EditText) form.findViewById(R.id.message)).setText("Tooth ache on the left side");
        send(form);
        // Sending completes after the request returns, so this polls until the form finishes.
        StandIn.await(form::isFinishing);
        assertEquals(form.getString(R.string.appointment_request_received), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestWithoutAPatientAsksForOne() throws Exception {
        AppointmentsTest.open();
        List<MobileUser> users = UserInformation.userInfo().getMobileUsersForSubscriber(1);
        // The patient list is empty only while the form is built and is restored afterwards. The
        // form therefore keeps the empty list it saw at creation, and send must still refuse for
        // the missing patient.
        UserInformation.userInfo().setUserMobileUsers(new ArrayList<MobileUser>());
        RequestAppointment form = Robolectric.buildActivity(RequestAppointment.class).setup().get();
        UserInformation.userInfo().setUserMobileUsers(users);
        assertEquals(form.getString(R.string.request_needs_patient), send(form));
    }

    private static String send(RequestAppointment form) {
        assertTrue(form.onOptionsItemSelected(new RoboMenuItem(R.id.request_appointment)));
        return ShadowToast.getTextOfLatestToast();
    }
}
