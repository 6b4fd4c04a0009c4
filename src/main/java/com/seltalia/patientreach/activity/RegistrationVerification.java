/*
 * Keeps the user on a waiting screen and retries login until their account is verified. onResume
 * creates a fresh Timer and checks whether a view link with host "verify" or "login" opened the
 * screen. It then takes credentials from saved storage or from the current API user, re-requests
 * the verification code if needed, and logs in with this activity as the delegate. Each
 * not-verified result schedules another login five seconds later on the timer, and success opens
 * PracticeSelection. onPause sets paused and cancels the timer, so no retry runs while the screen
 * is hidden.
 */
package com.seltalia.patientreach.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.seltalia.Controllers.LoginCompleteDelegate;
import com.seltalia.Controllers.LoginController;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.RetrofitError;
import retrofit.client.Response;

/*
 * Shown while the user's id still needs to be verified. Stays up and periodically
 * attempts to log them in until their id is verified (switches to PracticeSelection on success).
 */
public class RegistrationVerification extends AppCompatActivity implements LoginCompleteDelegate {

    /**
     * Every retry is scheduled on this timer, whose thread calls login off the main thread; onPause
     * cancels it with any pending retry, and onResume makes a new one before it logs in again.
     */
    protected Timer timer;

    /**
     * onLoginNotVerified reads this flag before scheduling. A login started before onPause can
     * still report back afterwards, and scheduling on the cancelled timer would throw
     * IllegalStateException, so onPause sets the flag and onResume clears it only after making a
     * new Timer.
     */
    protected boolean paused = false;
    /**
     * Set in onResume when the launching link's host is "verify". It makes the automatic resend
     * silent, and onResume clears it right after that resend starts.
     */
    protected boolean openedFromOldVerifyEmail = false;


    @Override
    public void onBackPressed() {
        // Back logs the user out instead of returning to the previous screen.
        CommonHelpers.logout(this, true);
    }


    public void onClickEnterCode( View v ) {
        startActivity(new Intent(this, ManualLink.class));
    }


    /**
     * Asks the API to send a new code to the current API user. onResume also calls this with a
     * null view, and the view is never used.
     */
    public void onClickResend( View v ) {
        final int userIdx = UserInformation.userInfo().getApiUser().getApiUserIdx();
        // The value is captured now because onResume resets the field right after calling this
        // method. The callback runs later and would otherwise always see false.
        final boolean fromVerifyLink = openedFromOldVerifyEmail;
        retrofit.Callback<Void> callBackVoid = new retrofit.Callback<Void>() {

            @Override
            public void failure(RetrofitError error) {
                // A resend started automatically from a verify link reports nothing. Otherwise the
                // generic resend failure is shown only when handleCommonErrors returns false, that
                // is, when it did not deal with the error itself.
                if( !fromVerifyLink ) {
                    if (!CommonHelpers.handleCommonErrors(RegistrationVerification.this, error)) {
                        CommonHelpers.showErrorMessage(RegistrationVerification.this, getString(R.string.verification_code_resend_failure));
                    }
                }
            }

            @Override
            public void success(Void aVoid, Response response) {
                if( !fromVerifyLink) {
                    Toast.makeText(RegistrationVerification.this, getString(R.string.verification_sent), Toast.LENGTH_SHORT).show();
                }
            }
        };

        PatientReachAPI.getInstance().requestVerificationCode( userIdx, callBackVoid );
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_verification);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null ) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setIcon(android.R.color.transparent);
        }
    }


    @Override
    public void onLoginComplete(boolean success, RetrofitError error, String message) {
        if( success ) {
            Toast.makeText(RegistrationVerification.this, getString(R.string.verification_complete), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, PracticeSelection.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Logs the verification event, adding the username key only when a username is set.
            // The map is an anonymous HashMap subclass filled in its initializer block.
            FlurryAgent.logEvent( CommonHelpers.kFlurryUserVerification, new HashMap<String,String>() {
                {
                    if( UserInformation.userInfo().getApiUser().getUserName() != null ) {
                        put("username", UserInformation.userInfo().getApiUser().getUserName()  );
                    }
                }
            });
            // Finishing removes this screen so that back from PracticeSelection does not return to
            // it.
            finish();
        } else {
            // A failed login shows the message and schedules no retry, so polling stops until the
            // next onResume logs in again.
            CommonHelpers.showErrorMessage( this, message);

        }
    }


    @Override
    public void onLoginNotVerified() {
        // Try to login again in a bit
        if( !paused ) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Attempt to login using previous credentials
                    String userName = UserInformation.userInfo().getApiUser().getUserName();
                    String password = UserInformation.userInfo().getApiUser().getPassword();
                    // The task runs on the Timer's background thread and reads the API user's
                    // credentials when it fires. If either credential is missing, no login is made
                    // and no further retry is scheduled.
                    if( userName != null && !userName.isEmpty() && password != null && !password.isEmpty() ) {
                        LoginController loginController = LoginController.getInstance();
                        loginController.login(userName, password, RegistrationVerification.this);
                    }
                }
            };
            // Each retry is a single 5000 ms delay; the loop continues only because every
            // not-verified result schedules the next one.
            timer.schedule(timerTask, 5000);
        }
    }


    @Override
    protected void onPause() {
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        paused = true;
        // A cancelled Timer cannot accept new tasks, which is why onResume always creates a new
        // one.
        timer.cancel();
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The timer is created before any early return or login, so a not-verified callback always
        // has a live timer while the screen is not paused.
        timer = new Timer();

        // Check if we're here because the user clicked a link in a verification email
        Intent intent = getIntent();
        // A view intent is examined by host. For example, host "verify" sets the resend flag, host
        // "login" continues normally, and any other host finishes the screen.
        if( intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) ) {
            Uri data = intent.getData();
            if (data != null) {
                String host = data.getHost();
                // data.getHost() can be null for a URI without a host; such a link is not for
                // this screen.
                if ("verify".equals(host)) {
                    openedFromOldVerifyEmail = true;
                } else if (!"login".equals(host)) {
                    finish();  // Doesn't seem to be meant for this activity
                    return;
                }
            }
        }

        paused = false;
        String userName = CommonHelpers.getSavedUsername();
        String password = CommonHelpers.getSavedPassword();
        // Saved credentials are preferred. If either is empty, the current API user's credentials
        // are used, and if those are also missing the user is sent to Login and the screen
        // finishes.
        if( userName == null || userName.length() == 0 || password == null || password.length() == 0) {
            // Fall back to the current user's credentials, otherwise force them back to Login
            if( UserInformation.userInfo().getApiUser() == null ) {
                Intent loginIntent = new Intent(this, Login.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);
                finish();
                return;
            } else {
                userName = UserInformation.userInfo().getApiUser().getUserName();
                password = UserInformation.userInfo().getApiUser().getPassword();
                if( userName == null || userName.length() == 0 || password == null || password.length() == 0 ) {
                    Intent loginIntent = new Intent(this, Login.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loginIntent);
                    finish();
                    return;
                }
            }
        }
        
        // The resend runs once per link-opened resume, and the flag is cleared so a later button
        // press shows its normal messages.
        if( openedFromOldVerifyEmail ) {
            onClickResend( null );
            openedFromOldVerifyEmail = false;
        }
        
        // Attempt to login using previous credentials
        LoginController loginController = LoginController.getInstance();
        // Passing this activity as the delegate routes the outcome to onLoginComplete or
        // onLoginNotVerified, which starts the retry loop.
        loginController.login( userName, password, this );
    }


}
