/*
 * Asks the server for a password change key for an entered email or username and, when the request
 * succeeds, opens the reset screen with that value. The request runs behind a progress dialog
 * whose dismiss listener is this activity. The Retrofit callbacks record the outcome in
 * keyRequestSucceeded and error, then dismiss the dialog, and onDismiss acts on that outcome.
 * Input that is not a valid email first goes through a username availability check.
 */
package com.seltalia.patientreach.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPassword extends android.support.v7.app.AppCompatActivity
    implements DialogInterface.OnDismissListener, Callback<Void> {
    private Button requestKeyButton;

    private EditText forgotPasswordEmailEditText;

    private String forgotPasswordEmail;

    /**
     * Together with error, this is the outcome read by onDismiss. Each callback sets it before
     * dismissing the progress dialog, because onDismiss runs on that dismissal.
     */
    private boolean keyRequestSucceeded = false;

    private RetrofitError error = null;

    private void disableControls() {
        forgotPasswordEmailEditText.setEnabled(false);
        requestKeyButton.setEnabled(false);
    }

    private void enableControls() {
        forgotPasswordEmailEditText.setEnabled(true);
        requestKeyButton.setEnabled(true);
    }

    /**
     * Records the error and clears the success flag so an earlier success does not carry over.
     * Dismissing the progress then triggers onDismiss to report it.
     */
    @Override
    public void failure(RetrofitError error) {
        enableControls();
        keyRequestSucceeded = false;
        this.error = error;
        CommonHelpers.dismissProgress();
    }

    /**
     * A valid email requests the key directly. Other non-empty input is checked with
     * isUserAvailable, and the key request goes ahead only when that call fails. A success from
     * that check shows the invalid-email message, as empty input does.
     */
    public void onClickRequestKey(View v) {
        forgotPasswordEmail = forgotPasswordEmailEditText.getText().toString();

        if (CommonHelpers.isEmailValid(forgotPasswordEmail)) {
            disableControls();

            CommonHelpers.showProgress(this,
                    getResources().getString(R.string.requesting_key), this);

            PatientReachAPI.getInstance().requestPasswordChangeKey(forgotPasswordEmail, this);
        } else if (forgotPasswordEmail != null && forgotPasswordEmail.length() > 0) {
            // Check if the username is valid.
            PatientReachAPI.getInstance().isUserAvailable(forgotPasswordEmail, new Callback<Void>() {
                @Override
                public void failure(RetrofitError error) {
                    disableControls();

                    CommonHelpers.showProgress(ForgotPassword.this,
                            getResources().getString(R.string.requesting_key), ForgotPassword.this);

                    PatientReachAPI.getInstance().requestPasswordChangeKey(forgotPasswordEmail, ForgotPassword.this);
                }

                @Override
                public void success(Void aVoid, Response response) {
                    CommonHelpers.showErrorMessage(ForgotPassword.this, "Please enter a valid email address");
                }
            });
        } else {
            CommonHelpers.showErrorMessage(this, "Please enter a valid email address");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.forgot_password);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(getString(R.string.forgot_password));

            // Transparent/see-through
            actionBar.setIcon(android.R.color.transparent);
        }

        requestKeyButton = (Button) findViewById(R.id.buttonRequestKey);

        forgotPasswordEmailEditText = (EditText) findViewById(R.id.editForgotPasswordEmail);

        // The button is enabled whenever the field holds at least one character, whether or not it
        // is a valid email.
        forgotPasswordEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    requestKeyButton.setEnabled(false);
                } else {
                    requestKeyButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        forgotPasswordEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Go action runs the same path as the button; other actions are
                // left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onClickRequestKey(view);
                    handled = true;
                }
                return handled;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forgot_password_menu, menu);
        return true;
    }

    /**
     * On success, shows a long toast near the top, 250 pixels down, and opens ResetPassword with
     * the entered value. On failure, any error that handleCommonErrors does not handle is shown as
     * the API's user-readable message for the stored error.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (keyRequestSucceeded) {
            String message = getResources().getString(R.string.instructions_sent);

            Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 250);
            toast.show();

            Intent myIntent = new Intent(this, ResetPassword.class);
            myIntent.putExtra(ResetPassword.FORGOT_PASSWORD_EMAIL_EXTRA, forgotPasswordEmail);
            startActivity(myIntent);
        } else {
            if (!CommonHelpers.handleCommonErrors(this, error)) {

                String message = PatientReachAPI.getInstance().userReadableErrorMessage(error,
                        this);
                CommonHelpers.showErrorMessage(this, message);
            }
        }
    }

    @Override
    protected void onPause() {
        // Pending and shown Crouton messages are cancelled when this screen is left.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        super.onPause();
    }

    /**
     * Sets the flag before dismissing so onDismiss sees the success, then logs a Flurry event with
     * the entered value as the username.
     */
    @Override
    public void success(Void aVoid, Response response) {
        enableControls();
        keyRequestSucceeded = true;
        CommonHelpers.dismissProgress();

        FlurryAgent.logEvent(CommonHelpers.kFlurryForgotPasswordEvent, new
                HashMap<String, String>() {{

                // The double-brace map is an anonymous HashMap subclass filled when it is created;
                // the username is added only when it is non-null.
                if (forgotPasswordEmail != null) {
                    put("username", forgotPasswordEmail);
                }
            }});
    }
}
