/*
 * Logs in with a username and password passed as intent extras, once the user passes a passcode
 * check. onCreate asks for the passcode, and startLogin runs only after it is verified.
 * LoginController reports back through the delegate methods here, which route to practice
 * selection, logout or registration verification.
 */
package com.seltalia.patientreach.activity;

import android.content.Intent;
import android.os.Bundle;

import com.seltalia.Controllers.LoginCompleteDelegate;
import com.seltalia.Controllers.LoginController;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.activity.util.PasscodeDelegate;

import retrofit.RetrofitError;

public class AutoLoginActivity extends BaseActivity implements LoginCompleteDelegate {

    /**
     * True from the start of a login call until either delegate callback runs. It is static so
     * isRunning can be read without an instance.
     */
    private static Boolean mIsRunning = false;

    public static Boolean isRunning() {
        return mIsRunning;
    }

    @Override
    protected String actionBarTitle() {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extrasBundle = intent.getExtras();
        String username = extrasBundle.getString("username");

        askForPasscode(username, this, new PasscodeDelegate() {
            @Override
            public void onPasscodeVerified() {
                startLogin();
            }
        });
    }

    private void startLogin() {
        setContentView(R.layout.activity_auto_login);

        Intent intent = getIntent();
        Bundle extrasBundle = intent.getExtras();

        String username = extrasBundle.getString("username");
        String password = extrasBundle.getString("password");

        // Missing credentials end the activity without attempting a login.
        if (username == null || password == null) {
            finish();
            return;
        }

        mIsRunning = true;
        LoginController login = LoginController.getInstance();
        login.login(username, password, this);
    }

    @Override
    public void onLoginComplete(boolean success, RetrofitError error, String message) {
        mIsRunning = false;
        if (success) {
            Intent i = new Intent(this, PracticeSelection.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            // A failed login logs the user out through the common helper; the error and message
            // are not shown here.
            CommonHelpers.logout(this, true);
        }
    }

    @Override
    public void onLoginNotVerified() {
        // An unverified account opens the verification screen, and this activity is not finished.
        mIsRunning = false;
        Intent verificationIntent = new Intent(this, RegistrationVerification.class);
        startActivity(verificationIntent);
    }

}
