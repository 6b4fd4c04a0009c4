/*
 * Collects first name, last name and email for the first step of account creation, validates them,
 * and asks the server whether the email is free as a username before opening Registration02.
 * Values reach the shared UserInformation api user through storeInformation, which runs on a valid
 * Next and on every pause unless the user is cancelling. Next can come from the menu item or the
 * keyboard's Next key on the email field; both go through doNextAction, which lower-cases and
 * trims the email into mEmailText before validating. mHasAttemptedNext decides whether validation
 * failures are shown in onPrepareOptionsMenu, so errors stay hidden there until the first Next.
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
import com.seltalia.patientreach.api.PatientReachAPI;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Registration01 extends AppCompatActivity {
    protected EditText mFirstName;
    protected EditText mLastName;
    protected EditText mEmail;
    
    /**
     * Normalized email, lower-cased then trimmed in doNextAction; it stays null until the first
     * Next, so validation before then reports the email as missing.
     */
    private String mEmailText;

    /**
     * Boxed Booleans assigned in onCreate; code reading them before onCreate would unbox null.
     */
    private Boolean mHasAttemptedNext;
    private Boolean mIsCancelling;
    /**
     * One-shot flag: onPrepareOptionsMenu disables the Next item once while it is set, then clears
     * it.
     */
    private Boolean mForceDisableNextButton;

    protected void doNextAction() {
        mHasAttemptedNext = true;
        
        // Normalized before validation so the length and format checks and the availability
        // request all use the same value.
        mEmailText = mEmail.getText().toString().toLowerCase().trim();
        
        if (passesVerification(true)) {
            // Stored before the server check, so the entered values stay in UserInformation even
            // if the email proves unavailable.
            storeInformation();
            
            mForceDisableNextButton = true;
            
            PatientReachAPI.getInstance().isUserAvailable(mEmailText, new Callback<Void>() {    
                @Override
                public void failure(RetrofitError e) {
                    // Errors already handled by CommonHelpers.handleCommonErrors are not shown
                    // again; the keyboard is dismissed in either case.
                    if (!CommonHelpers.handleCommonErrors(Registration01.this, e)) {
                        String errorMessage = getString(R.string.error_username_validation_failed);
                    
                        // A status equal to R.integer.HTTP_CONFLICT swaps the generic validation
                        // message for the unavailable-username one; a missing response keeps the
                        // generic message.
                        if (null != e.getResponse() && e.getResponse().getStatus() == getResources().getInteger(R.integer.HTTP_CONFLICT)) {
                            errorMessage = getString(R.string.create_unavailable_username);
                        }
                    
                        CommonHelpers.showErrorMessage(Registration01.this, errorMessage);
                    }
                
                    CommonHelpers.dismissKeyboard(Registration01.this);
                } 
        
                @Override 
                public void success(Void result, Response response) {
                    // 2xx response is interpreted as user being available
                    Intent registrationPage = new Intent(Registration01.this, Registration02.class);
                    
                    startActivity(registrationPage);
                    
                    // Only a username entry is added, and only when mEmailText is set.
                    Map<String, String> flurryParams = new HashMap<String, String>() {
                        { 
                            if (mEmailText != null)
                                put("username", mEmailText);
                        } 
                    }; 
                    FlurryAgent.logEvent(CommonHelpers.kFlurryRegisterPage1Event, flurryParams);
                }
            });     
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.registration_01);
        
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            
            actionBar.setIcon(android.R.color.transparent);
        }
        
        mHasAttemptedNext = false;
        mIsCancelling = false;
        mForceDisableNextButton = false;
        
        mFirstName = (EditText) findViewById(R.id.editFirstName);
        mLastName = (EditText) findViewById(R.id.editLastName);
        mEmail = (EditText) findViewById(R.id.email);
        
        FlurryAgent.logEvent(CommonHelpers.kFlurryRegistrationStarted);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.registration_01_menu, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up/home cancels: mIsCancelling is set so the onPause that follows finish() does not
            // write the fields back after clearApiUserInfo has cleared the user.
            case android.R.id.home:
                finish();
                
                mIsCancelling = true;
                
                UserInformation.userInfo().clearApiUserInfo();
                
                CommonHelpers.showStartup(this);
                
                break;
                
            case R.id.action_next:
                doNextAction();
                
                break;

            default:
                break;
        }
        // Every item, unknown ones included, is reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        
        // Saving on pause keeps the typed values in UserInformation when Registration02 opens or
        // the app is left, except during a cancel; the email saved is mEmailText from the last
        // Next.
        if (!mIsCancelling) {
            storeInformation();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Boolean retVal = super.onPrepareOptionsMenu(menu);

        MenuItem nextButton = menu.findItem(R.id.action_next);
 
        if (nextButton != null) {
            // Called for its error display only; the enabled state of Next depends solely on
            // mForceDisableNextButton.
            passesVerification(mHasAttemptedNext);
            
            if (!mForceDisableNextButton) {
                nextButton.setEnabled(true);
            }
            else {
                // Disabled for this preparation only; clearing the flag lets the next preparation
                // enable the item again.
                nextButton.setEnabled(false);
                
                mForceDisableNextButton = false;
            }
        }
 
        return retVal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Set on each resume; the keyboard's Next action on the email field behaves like the Next
        // menu item.
        mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    doNextAction();
                    handled = true;
                }
                
                return handled;
            }
        });
    }

    /**
     * Checks fields in a fixed order and keeps only the first failure: first name non-empty, under
     * 30 trimmed characters and without angle brackets, then last name likewise with a 50 limit,
     * then email non-empty, under 100 characters and accepted by CommonHelpers.isEmailValid.
     * Example: a 30-character first name fails with error_firstNameTooLong even when the email is
     * also empty.
     */
    public boolean passesVerification(boolean showErrors) {
        String errorMessage = null;
        
        boolean passedVerification = true;
        
        try {
            if (mFirstName.getText() == null || mFirstName.getText().toString().trim().length() < 1) {
                errorMessage = getString(R.string.error_noFirstName);
            }
            else if (mFirstName.getText() != null && mFirstName.getText().toString().trim().length() >= 30) {
                errorMessage = getString(R.string.error_firstNameTooLong);
            }
            else if (mFirstName.getText() != null && (mFirstName.getText().toString().contains("<") || mFirstName.getText().toString().contains(">"))) {
                errorMessage = getString(R.string.error_nameInvalidCharacter);
            }
            else if (mLastName.getText() == null || mLastName.getText().toString().trim().length() < 1) {
                errorMessage = getString(R.string.error_noLastName);
            }
            else if (mLastName.getText() != null && mLastName.getText().toString().trim().length() >= 50) {
                errorMessage = getString(R.string.error_lastNameTooLong);
            }
            else if (mLastName.getText() != null && (mLastName.getText().toString().contains("<") || mLastName.getText().toString().contains(">"))) {
                errorMessage = getString(R.string.error_nameInvalidCharacter);
            }
            else if (mEmailText == null || mEmailText.length() < 1)
            {
                // Email rules read mEmailText, set only in doNextAction, rather than the field's
                // current text.
                errorMessage = getString(R.string.error_email_field_required);
            }
            else if (mEmailText != null && mEmailText.length() >= 100)
            {
                errorMessage = getString(R.string.error_email_field_too_long);
            }
            else if (mEmailText != null && !CommonHelpers.isEmailValid(mEmailText))
            {
                errorMessage = getString(R.string.error_invalid_email);
            }
        }
        catch (Exception e) {
            // Any exception during the checks is shown regardless of showErrors and fails
            // validation.
            errorMessage = "Unknown error validating fields";
            
            CommonHelpers.showErrorMessage(this, errorMessage);
            
            return false;
        }
        
        if (errorMessage != null) {
            if (showErrors) {
                CommonHelpers.dismissKeyboard(this);
                
                CommonHelpers.showErrorMessage(this, errorMessage);
            }
                
            passedVerification = false;
        }
        
        return passedVerification;
    }

    /**
     * Writes the trimmed names and normalized email into the shared api user; the address list is
     * emptied first so it holds exactly one entry, mEmailText, however often this runs.
     */
    protected void storeInformation() {
        UserInformation.userInfo().getApiUser().setFirstName(mFirstName.getText().toString().trim());
        UserInformation.userInfo().getApiUser().setLastName(mLastName.getText().toString().trim());
        UserInformation.userInfo().getApiUser().setUserName(mEmailText);

        UserInformation.userInfo().getApiUser().removeAllEmailAddresses();
        UserInformation.userInfo().getApiUser().addEmailAddress(mEmailText);
    }
}
