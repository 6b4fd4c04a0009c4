package com.seltalia.patientreach;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.activity.Login;
import com.seltalia.patientreach.api.PatientReachAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a phone would (the manifest's Application, then the launcher screen Login),
 * with the server setting pointed at the stand-in server (-Dstandin.host, default 127.0.0.1:8443), and prints the
 * texts the screen shows. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        PatientReachAPI.getInstance().setBaseURL(System.getProperty("standin.host", "127.0.0.1:8443"));
        CommonHelpers.setBaseURL(PatientReachAPI.getInstance().getBaseURL());
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        System.out.println("== " + login.getClass().getSimpleName() + " (server " + PatientReachAPI.getInstance().getBaseURL() + ")");
        print(login.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0)
            System.out.println("[" + ((EditText) view).getHint() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
