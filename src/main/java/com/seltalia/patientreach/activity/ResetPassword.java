/*
 * Resets a forgotten password using an emailed reset code, then signs the user in with the new
 * password. onCreate leaves at once when credentials are already available. Otherwise it prefills
 * the email from an extra and the code from the launching link's "code" query parameter, and
 * restores the birth date after recreation; onNewIntent fills the code the same way for later
 * links. The reset action validates the fields with passesVerification, sends a Password object to
 * changePasswordFromKey, and shows a progress dialog with this activity as its dismiss listener.
 * The network and login callbacks only record their outcome in fields and dismiss that dialog, and
 * onDismiss reads those fields to decide what to show or open next.
 */
package com.seltalia.patientreach.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.seltalia.Controllers.LoginCompleteDelegate;
import com.seltalia.Controllers.LoginController;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.fragment.DatePickerFragment;
import com.seltalia.patientreach.model.Password;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPassword extends AppCompatActivity implements DialogInterface.OnDismissListener, LoginCompleteDelegate, DatePickerFragment.DatePickerDialogListener, retrofit.Callback<Void> {

    /**
     * Extra key a caller uses to prefill the email field.
     */
    public static String FORGOT_PASSWORD_EMAIL_EXTRA = "email";
    /**
     * Key for the birth date in the saved instance state bundle.
     */
    private static String BIRTHDATE_EXTRA = "birthdate";

    private EditText birthDateEditText;
    private EditText emailEditText;
    private EditText keyEditText;
    private EditText newPasswwordEditText;
    /**
     * Set when a reset is sent; the analytics blocks add their keys only once it is non-null.
     */
    private Password passwordChange;

    /**
     * The birth date stays null until one is picked or restored. Validation rejects a null date,
     * which lets onOptionsItemSelected call toLocalDate on it.
     */
    private DateTime birthDate = null;
    /**
     * Set by failure and cleared in onDismiss after it is shown, so a later dismissal does not
     * repeat the message.
     */
    private RetrofitError resetError = null;
    private boolean loggedIn = false;
    private RetrofitError loginError = null;
    /**
     * Starts true and is set false only by onLoginNotVerified; onDismiss checks it last.
     */
    private boolean userVerified = true;


    /**
     * Stores the error instead of showing it. The progress dialog has this activity as its dismiss
     * listener, so onDismiss reports the error once the dialog closes.
     */
    @Override
    public void failure(RetrofitError error) {
        // Keep the error for when the progress dialog is dismissed
        this.resetError = error;
        CommonHelpers.dismissProgress();
        FlurryAgent.logEvent( CommonHelpers.kFlurryResetPassword, new HashMap<String,String>() {
            {
                if( passwordChange != null ) {
                    put( "location", "signup" );
                    put("status", "failure");
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }



    /**
     * The picker opens at 1 January 2000 until a date has been chosen, and after that at the
     * chosen date.
     */
    public void onClickBirthDate(View view) {
        int year = 2000;
        int month = 1;
        int day   = 1;
        if( birthDate != null ) {
            year = birthDate.getYear();
            month = birthDate.getMonthOfYear();
            day   = birthDate.getDayOfMonth();
        }
        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance( year, month, day );
        datePickerFragment.show( getFragmentManager(), "Date Picker Fragment" );
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When credentials already exist the screen finishes without setting a layout, so none of
        // the view fields are assigned.
        if( CommonHelpers.userCredentialsAvailable() ) {
            // Already logged in, nothing to reset
            finish();
        } else {
            setContentView(R.layout.reset_password);
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(getString(R.string.reset_password));
                actionBar.setIcon(android.R.color.transparent);
            }

            // Find views
            emailEditText = (EditText) findViewById(R.id.editResetPasswordEmail);
            birthDateEditText = (EditText) findViewById(R.id.editResetPasswordBirthdate);
            keyEditText = (EditText) findViewById(R.id.editResetPasswordPswdKey);
            newPasswwordEditText = (EditText) findViewById(R.id.editResetPasswordNewPswd);

            // Get values for email, birthdate and key text boxes
            final Intent intent = getIntent();
            emailEditText.setText(intent.getStringExtra( FORGOT_PASSWORD_EMAIL_EXTRA ));
            // An empty email field gets focus and the soft keyboard is requested.
            if (emailEditText.getText().length() == 0) {  // It looks wrong being at top without keyboard up
                emailEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(findViewById(android.R.id.content), 0);
            }

            // Restore the birth date after the activity is recreated
            if( savedInstanceState != null ) {
                // Reads back the DateTime that onSaveInstanceState stored as a Serializable and
                // shows it in the field.
                birthDate = (DateTime) savedInstanceState.get(BIRTHDATE_EXTRA);
                if (birthDate != null) {
                    DateTimeFormatter dateTimeFormatter = DateTimeFormat.mediumDate();
                    birthDateEditText.setText(dateTimeFormatter.print(birthDate));
                }
            }
            Uri data = intent.getData();
            // A launching link supplies the reset code in its "code" query parameter.
            if (data != null) { // Opened from a reset link carrying the code
                String passwordKey = data.getQueryParameter("code");
                keyEditText.setText(passwordKey);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reset_password_menu, menu);
        return true;
    }


    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        DateTimeFormatter dtf = DateTimeFormat.mediumDate();
        // The birth date is kept at 00:00 local time; only its date part is sent, through
        // toLocalDate.
        birthDate = new DateTime(year, month, day, 0, 0);
        birthDateEditText.setText(dtf.print(birthDate));
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

        // The outcome fields are checked in this order: reset error, then successful login, then
        // login error, then unverified user. Only the first match acts, so a reset error hides any
        // login state.
        if (resetError != null) {
            // Password change was denied by API; tell the user
            PatientReachAPI api = PatientReachAPI.getInstance();
            String message = api.userReadableErrorMessage(resetError, this);
            // A 403 response gets the password_reset_invalid message instead of the API's text.
            // getResponse is null when the request got no HTTP response, and then the API message
            // is kept.
            if (resetError.getResponse() != null && resetError.getResponse().getStatus() == getResources().getInteger(R.integer.HTTP_FORBIDDEN) ) {
                message = getResources().getString( R.string.password_reset_invalid );
            }
            CommonHelpers.showErrorMessage(this, message);
            resetError = null;
        } else if (loggedIn) {
            Intent passwordSuccessIntent = new Intent(this, PracticeSelection.class);
            startActivity(passwordSuccessIntent);
        } else if (loginError != null) {
            // The reset succeeded but the login failed: the email is passed to setLoginLocked, the
            // user is sent to Login, and a toast explains.
            CommonHelpers.setLoginLocked( emailEditText.getText().toString() );
            Intent intent = new Intent( this, Login.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity( intent );
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.reset_but_locked_out), Toast.LENGTH_LONG).show();
        } else if (userVerified == false ) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unverified_reset), Toast.LENGTH_LONG).show();
            Intent intent = new Intent( this, RegistrationVerification.class );
            startActivity( intent );
        }
    }


    /**
     * The login result is only recorded here, and dismissing the progress dialog hands control to
     * onDismiss.
     */
    @Override
    public void onLoginComplete(boolean success, RetrofitError error, String message) {
        if( success ) {
            loggedIn = true;
        } else {
            loginError = error;
        }
        CommonHelpers.dismissProgress();
    }


    @Override
    public void onLoginNotVerified() {
        userVerified = false;
        CommonHelpers.dismissProgress();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            // A later reset link gets the same already-logged-in check as onCreate before its code
            // replaces the one in the field.
            if( CommonHelpers.userCredentialsAvailable() ) {
                // Already logged in, nothing to reset
                finish();
            } else {
                String passwordKey = data.getQueryParameter("code");
                keyEditText.setText(passwordKey);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if ( item.getItemId() == R.id.action_reset ) {
            // With setErrors true, a failed check shows its own message and nothing is sent.
            if (passesVerification(true)) {
                // Create Password object with all details
                passwordChange = new Password();
                passwordChange.setBirthdate(birthDate.toLocalDate());
                passwordChange.setPasswordKey(keyEditText.getText().toString());
                passwordChange.setUserName(emailEditText.getText().toString());
                passwordChange.setPassword(newPasswwordEditText.getText().toString());

                PatientReachAPI api = PatientReachAPI.getInstance();
                api.changePasswordFromKey(passwordChange, this);
                // Using this activity as the dismiss listener ties the dialog's closing to
                // onDismiss. The dialog stays up until failure or a login callback dismisses it.
                CommonHelpers.showProgress(this, getResources().getString(R.string.changing_password), this);
            }
            // The reset item counts as handled even when validation fails.
            result = true;
        }

        return result;
    }


    @Override
    protected void onPause() {
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        super.onPause();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Saves the birth date because it lives only in a field, not in an input view.
        outState.putSerializable( BIRTHDATE_EXTRA, birthDate );
    }

    /**
     * Checks email presence, email format, birth date, code, new password presence and password
     * acceptability in that order, and stops at the first failure. With setErrors false it just
     * returns false. With setErrors true it hides the keyboard and shows that field's message; for
     * example, a valid email with no birth date shows error_no_birthdate.
     */
    public boolean passesVerification(boolean setErrors) {
        EditText firstEmptyField = null;
        String errorMessage = null;

        try {

            // Find the first invalid field
            if (emailEditText.getText().length() < 1) {
                firstEmptyField = emailEditText;
                if (setErrors) {
                    errorMessage = getString(R.string.error_email_field_required);
                } else {
                    return false;
                }

            } else if (!CommonHelpers.isEmailValid(emailEditText.getText().toString())) {
                firstEmptyField = emailEditText;
                if (setErrors) {
                    errorMessage = getString(R.string.error_invalid_email);
                } else {
                    return false;
                }

            } else if (birthDate == null) {
                firstEmptyField = birthDateEditText;
                if (setErrors) {
                    errorMessage = getString(R.string.error_no_birthdate);
                } else {
                    return false;
                }

            } else if (keyEditText.getText().length() < 1) {
                firstEmptyField = keyEditText;
                if (setErrors) {
                    errorMessage = getString(R.string.error_no_reset_code);
                } else {
                    return false;
                }

            } else if (newPasswwordEditText.getText().length() < 1) {
                firstEmptyField = newPasswwordEditText;
                if (setErrors) {
                    errorMessage = getString(R.string.error_no_new_password);
                } else {
                    return false;
                }

            } else if (!CommonHelpers.isPasswordValid(newPasswwordEditText.getText().toString(), emailEditText.getText().toString())) {
                firstEmptyField = newPasswwordEditText;
                if (setErrors) {
                    errorMessage = getString(R.string.error_unacceptable_password);
                } else {
                    return false;
                }

            }

            if (firstEmptyField == null) {
                return true;
            } else {
                // Returns false when there is a failing field but no message to show.
                if (!setErrors || errorMessage == null) {
                    return false;
                }
            }

        } catch (Exception e) {
            // Any exception during the checks shows a generic message and counts as a failure.
            CommonHelpers.showErrorMessage( this, "Unknown resetError validating fields");
            return false;
        }

        CommonHelpers.dismissKeyboard(this);
        CommonHelpers.showErrorMessage(this, errorMessage);
        return false;

    }


    /**
     * On a successful reset this does not dismiss the progress dialog. It logs in with the typed
     * email and the new password, and the login callbacks dismiss the dialog, so it stays up
     * through both calls.
     */
    @Override
    public void success(Void aVoid, Response response) {
        
        // Log in with the new password
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.password_reset_blurb), Toast.LENGTH_LONG);
        toast.show();
        LoginController loginController = LoginController.getInstance();
        loginController.login(emailEditText.getText().toString(), newPasswwordEditText.getText().toString(), this);
        // Logs the reset event, adding location and status keys only when a reset request was
        // built.
        FlurryAgent.logEvent( CommonHelpers.kFlurryResetPassword, new HashMap<String,String>() {
            {
                if( passwordChange != null ) {
                    put( "location", "signup");
                    put("status", "succcess");
                }
            }
        });

    }

}
