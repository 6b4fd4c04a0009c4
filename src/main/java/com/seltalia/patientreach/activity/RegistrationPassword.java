/*
 * Collects and confirms a password, stores it in the shared UserInformation user object and opens
 * the terms-of-service step. The Next menu item and the keyboard's Next action on the confirmation
 * field both go through doNextAction, which validates, stores, opens the next activity and logs an
 * analytics event. Validation stops at the first failing rule: the password is non-empty, shorter
 * than 20 characters, accepted by CommonHelpers.isPasswordValid for the stored username, and equal
 * to the confirmation.
 */
package com.seltalia.patientreach.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;

import java.util.HashMap;
import java.util.Map;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class RegistrationPassword extends AppCompatActivity {
    protected RegistrationPassword mSelfPointer;
    protected EditText mPassword;
    protected EditText mPasswordConfirmation;

    /**
     * Stores before starting the next activity, because the terms step later reads the password
     * back from UserInformation to log in.
     */
    protected void doNextAction(){
        if (passesVerification(true)) {
            storeInformation();
            startActivity(new Intent(this, RegistrationTermsOfService.class));
            Map<String, String> logInfo = new HashMap<String, String>() {{
                if (UserInformation.userInfo().getApiUser().getUserName() != null)
                    put("username", UserInformation.userInfo().getApiUser().getUserName());
            }};
            FlurryAgent.logEvent(CommonHelpers.kFlurryRegisterPasswordEvent, logInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_password);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(android.R.color.transparent);
        }

        mSelfPointer = this;

        mPassword = (EditText)findViewById(R.id.password);
        mPasswordConfirmation = (EditText)findViewById(R.id.passwordConfirmation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registration_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item is reported as handled, but only the Next item acts.
        if (id == R.id.action_next_password_confirmation) {
            doNextAction();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Crouton.cancelAllCroutons();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set on each resume, and a new listener replaces the previous one, so only one is active
        // at a time.
        mPasswordConfirmation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other editor actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mSelfPointer.doNextAction();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Returns false on the first failing rule; with displayError false no message or keyboard
     * change happens.
     */
    public boolean passesVerification(boolean displayError) {
        String errorString = null;

        // Validate our fields
        try {
            String username = "";
            // Falls back to an empty username, so isPasswordValid always gets a non-null string.
            if (UserInformation.userInfo().getApiUser().getUserName() != null) {
                username = UserInformation.userInfo().getApiUser().getUserName();
            }
            if (mPassword.length() < 1) {
                errorString = getString(R.string.error_invalid_password);
            } else if (mPassword.length() >= 20) {
                errorString = getString(R.string.error_password_too_long);
            } else if (!CommonHelpers.isPasswordValid(mPassword.getText().toString(), username)) {
                errorString = getString(R.string.error_unacceptable_password);
            } else if (!mPasswordConfirmation.getText().toString().equals(mPassword.getText().toString())) {
                errorString = getString(R.string.error_password_match);
            }
        } catch (Exception ex) {
            // Any exception during the checks shows its localized message and fails, whatever
            // displayError is.
            CommonHelpers.showErrorMessage(mSelfPointer, "Unknown error: " + ex.getLocalizedMessage());
            return false;
        }

        // Update the interface to display the error, if desired
        boolean result = true;
        if (errorString != null) {
            if (displayError == true) {
                CommonHelpers.dismissKeyboard(this);
                CommonHelpers.showErrorMessage(this, errorString);
            }
            result = false;
        }

        // all done
        return result;
    }

    /**
     * Called only from doNextAction after verification passes, so the stored text has met every
     * rule.
     */
    protected void storeInformation() {
        UserInformation.userInfo().getApiUser().setPassword(mPassword.getText().toString());
    }
}
