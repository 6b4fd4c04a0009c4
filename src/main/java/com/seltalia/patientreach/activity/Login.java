package com.seltalia.patientreach.activity;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.seltalia.Controllers.LoginCompleteDelegate;
import com.seltalia.Controllers.LoginController;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;

import org.joda.time.DateTime;

import retrofit.RetrofitError;

/**
 * Login screen that animates its fields into place and hands credentials to LoginController; it
 * receives the outcome through the LoginCompleteDelegate callbacks.
 */
public class Login extends AppCompatActivity implements LoginCompleteDelegate {

    /**
     * Window in milliseconds after a recorded lockout during which a login for that email is
     * refused (30 * 1000 = 30 seconds).
     */
    private static long LOCKOUT_LOGIN_DURATION = 30 * 1000;

    Button mLoginButton = null;

    /**
     * Set in onCreate only on the path that shows the form; until then both hold their default of
     * zero.
     */
    private static long LONG_PRESS_TIME_IN_MILLIS;
    private static int LONG_PRESS_TOUCHES;

    Handler longPressHandler = new Handler();
    Runnable longPressRunnable;
    private long numTouches = 0;

    /**
     * Places v one visible-frame width off screen (to the left when left is true, else to the
     * right) and slides it back to where layout put it. It must run after layout, or the measured
     * location is not final.
     */
    void animateXPosition(View v, int duration, int delay, boolean left, TimeInterpolator timeInterpolator) {
        if (timeInterpolator == null) {
            timeInterpolator = new OvershootInterpolator();
        }

        // Get the final X position of the view.
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        final int[] location = new int[2];
        v.getLocationOnScreen(location);
        // xPosition is the on-screen x location of this view
        final int xPosition = location[0];
        // Example: with a 1080 px wide frame and the view laid out at x = 40, the start x is -1040
        // on the left or 1120 on the right.
        if (left) {
            // Set the view's X position to be off screen to the left.
            v.setX(-rect.right + xPosition);
        } else {
            // Set the view's X position to be off screen to the right by adding the rect.right value.
            v.setX(rect.right + xPosition);
        }

        // Create an ObjectAnimator to animate the X location of the view to be at the final X position. 
        ObjectAnimator mover = ObjectAnimator.ofFloat(v, "x",  xPosition);
        mover.setDuration(duration);
        mover.setInterpolator(timeInterpolator);
        mover.setStartDelay(delay);
        mover.start();
    }

    /**
     * Same as animateXPosition on the vertical axis; the target is measured from the top of the
     * visible frame, so the status bar height is subtracted.
     */
    void animateYPosition(View v, int duration, int delay, boolean top, TimeInterpolator timeInterpolator) {
        if (timeInterpolator == null) {
            timeInterpolator = new OvershootInterpolator();
        }

        // Get the final Y position of the view.
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusTop = rect.top;
        final int[] location = new int[2];
        v.getLocationOnScreen(location);
        // yPosition is the y location of this view below the top of the visible frame
        final int yPosition = location[1] - statusTop;
        if (top) {
            // Set the view's Y position to be off screen above.
            v.setY(-rect.bottom + yPosition);
        } else {
            // Set the view's Y position to be off screen below by adding the rect.bottom value.
            v.setY(rect.bottom + yPosition);
        }

        // Create an ObjectAnimator to animate the Y location of the view to be at the final Y position. 
        ObjectAnimator mover = ObjectAnimator.ofFloat(v, "y",  yPosition);
        mover.setDuration(duration);
        mover.setInterpolator(timeInterpolator);
        mover.setStartDelay(delay);
        mover.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                numTouches = 1;
                // The runnable checks the finger count only when it fires, so extra fingers can
                // land at any time during the wait.
                longPressHandler.postDelayed(longPressRunnable, LONG_PRESS_TIME_IN_MILLIS);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                numTouches++;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_POINTER_UP does not lower the count, so lifting one of several fingers
                // still leaves the earlier count in place.
                longPressHandler.removeCallbacks(longPressRunnable);
                numTouches = 0;
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Close this screen instead of the default back handling.
        finish();
    }

    // Starts forgot password process
    public void onClickForgotPassword(View v) {
        // The activity reference is captured because inside the listener "this" is the listener.
        final Login loginActivity = this;
        // Create dialog asking user if they have already received the reset code via email and
        // want to move on to entering it or do they want to request a new code and
        // enter it from there?
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.forgot_password_prompt);
        // Get Code requests a new reset code; Enter Code goes straight to entering a code the user
        // already has.
        dialog.setPositiveButton(R.string.get_code, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent getCode = new Intent(loginActivity, ForgotPassword.class);
                startActivity(getCode);
            }
        });

        dialog.setNeutralButton(R.string.enter_code, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent enterCode = new Intent(loginActivity, ResetPassword.class);
                startActivity(enterCode);
            }
        });
        dialog.create().show();
    }

    // Logs the user into the system
    public void onClickLogin(View v) {

        EditText emailText = (EditText) findViewById(R.id.editLoginEmail);
        EditText passwordText = (EditText) findViewById(R.id.editLoginPassword);
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();

        // Check to see if fields are correct
        String errorMessage = null;
        // Email is checked before password, so only one error is reported at a time.
        if (TextUtils.isEmpty(email)) {
            errorMessage = getString(R.string.error_email_field_required);
        } else if (TextUtils.isEmpty(password)) {
            errorMessage = getString(R.string.error_invalid_password);
        }

        CommonHelpers.dismissKeyboard(this);

        // Check whether this username is temporarily locked out from logging in.
        long lastLockedStamp = CommonHelpers.getLoginLockedStamp(email);
        // A zero stamp means no lockout is recorded. The lockout message takes priority over field
        // validation errors.
        if (lastLockedStamp != 0 && DateTime.now().getMillis() - lastLockedStamp <= LOCKOUT_LOGIN_DURATION) {
            CommonHelpers.showErrorMessage(this, getString(R.string.lockout));
        } else if (errorMessage != null) {
            CommonHelpers.showErrorMessage(this, errorMessage);
        } else {
            // Disable the login button to prevent entering the info again
            mLoginButton.setEnabled(false);
            // Let user know we are checking their info
            CommonHelpers.crossFade(findViewById(R.id.login_credentials), findViewById(R.id.progress_bar));
            // Ensure email is lowercased
            emailText.setText(email.toLowerCase());
            // The result arrives through onLoginComplete or onLoginNotVerified.
            LoginController.getInstance().login(email.toLowerCase(), password, this);
        }
    }

    public void onClickSignup(View v) {
        UserInformation.userInfo().clearApiUserInfo();

        Intent signup = new Intent(this, Registration01.class);
        startActivity(signup);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // This must come before super.onCreate, since window features cannot be requested once
        // content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Setup fade animations
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // Configure the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setIcon(android.R.color.transparent);
        }

        // Determine if we need to shutdown / die
        SharedPreferences preferences = getSharedPreferences("session", MODE_PRIVATE);
        // Another screen can set this flag to make Login close itself at once. The flag is removed
        // before finishing, so the next launch behaves normally.
        String shouldQuit = preferences.getString("SHOULD_QUIT", "");
        if (shouldQuit.equalsIgnoreCase("SHOULD_QUIT")) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.remove("SHOULD_QUIT");
            prefsEditor.commit();
            finish();
            return;
        }

        // Check for previously logged in user
        String savedEmail = CommonHelpers.getSavedUsername();
        String savedPassword = CommonHelpers.getSavedPassword();

        if (savedEmail != null && savedPassword != null) {
            // Auto-login never inflates the layout, so mLoginButton and the animations stay unset
            // on this path.
            LoginController.AutoLoginWithCredentials(savedEmail, savedPassword, this);
        } else {
            setContentView(R.layout.login);
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            mLoginButton = (Button) findViewById(R.id.buttonLogin);
            longPressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (numTouches == LONG_PRESS_TOUCHES) {
                        startActivity(new Intent(Login.this, ServerPicker.class));
                    }
                }
            };

            // Seven seconds with four fingers held down opens the server picker.
            LONG_PRESS_TIME_IN_MILLIS = 7000;
            LONG_PRESS_TOUCHES = 4;
            final FrameLayout frame = (FrameLayout) findViewById(R.id.loginFrameLayout);
            // The animations need the final on-screen positions, which exist only after the first
            // layout pass. The listener removes itself so the animations run once.
            frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Remove the listener before proceeding
                    frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setupAnimations();
                }
            });
        }
    }

    @Override
    public void onLoginComplete(boolean success, RetrofitError error, String patientReachError) {
        // On success the next screen depends on whether the API user is verified. Login is
        // finished so that back does not return here.
        if (success) {
            if(!UserInformation.userInfo().getApiUser().isVerified()) {
                startActivity(new Intent(this, RegistrationVerification.class));
            } else {
                startActivity(new Intent(this, PracticeSelection.class));
            }
            finish();
        } else {
            showRegularFields();
            // Hide the keyboard, something you should do when the user is shown the login screen again
            InputMethodManager manager = (InputMethodManager) PatientReach.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                View view = this.getCurrentFocus();
                if (view != null) {
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            // The raw pinning failure text is replaced with a message the user can act on.
            if (patientReachError.contains("Certificate pinning failure!")) {
                patientReachError = "Invalid SSL Certificate.  Please check your network settings or update your app and try again.";
            }
            CommonHelpers.showErrorMessage(this, patientReachError);
        }
    }

    @Override
    public void onLoginNotVerified() {
        startActivity(new Intent(this, RegistrationVerification.class));
        showRegularFields();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Called before super.onPause, alongside the fade transition override.
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // Only VIEW intents are handled, each once. onNewIntent stores each new intent, so links
        // that arrive while Login is open are seen here too.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Bundle extras = getIntent().getExtras();
            String username = extras != null ? extras.getString("username") : null;
            String password = extras != null ? extras.getString("password") : null;
            // Credentials passed as extras skip the login form entirely.
            if (username != null && password != null) {
                // Move right to the practice selection screen after this act exits
                startActivity(new Intent(this, PracticeSelection.class));
                finish();
            } else {
                Uri data = intent.getData();
                if (data != null) {
                    String scheme = data.getScheme();
                    String action = "";
                    // https links carry the real target in the query string. The regex keeps the
                    // text after "link=" up to the last slash, and that text is parsed as the new
                    // Uri. Custom-scheme links, and https links without a query, use the host as
                    // the action instead.
                    if (scheme.equals("https") && data.getQuery() != null) {
                        data = Uri.parse(data.getQuery().replaceAll("link=(.+)/", "$1"));
                        action = data.getPath();
                        if (action.equals("/reset")) {
                            action = "reset";
                        }
                    } else {
                        action = data.getHost();
                    }

                    if (action.equals("reset")) {
                        Intent resetIntent = new Intent(this, ResetPassword.class);
                        resetIntent.setData(data);
                        startActivity(resetIntent);
                    } else if (action.equals("login")) {
                        // Show screen that asks for verification
                        startActivity(new Intent(this, RegistrationVerification.class));
                    }
                }
            }
            // Handled once; a later resume must not open the same link again.
            setIntent(new Intent(this, Login.class));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    void setupAnimations() {
        // Init the various components
        EditText emailText = (EditText) findViewById(R.id.editLoginEmail);
        EditText passwordText = (EditText) findViewById(R.id.editLoginPassword);
        ImageView logo = (ImageView) findViewById(R.id.launch_logo);
        Button loginButton = (Button) findViewById(R.id.buttonLogin);
        LinearLayout forgot = (LinearLayout) findViewById(R.id.create_account_or_forgot_password);

        // Interpolator that overshoots slightly before settling
        TimeInterpolator backEaseOutInterpolator = new TimeInterpolator() {
            // Back-ease-out curve: it starts at 0, overshoots just above 1 and settles at 1 when t
            // = 1. A tension of 0.97 keeps the overshoot small.
            @Override
            public float getInterpolation(float t) {
                // _o(t) = t * t * ((tension + 1) * t + tension)
                // o(t) = _o(t - 1) + 1
                t -= 1.0f;
                float tension = 0.97f;
                return t * t * ((tension + 1) * t + tension) + 1.0f;
            }
        };

        // Animate each of our elements
        animateYPosition(logo, 350, 350, true, backEaseOutInterpolator);
        animateXPosition(emailText, 325, 750, false, backEaseOutInterpolator);
        animateXPosition(passwordText, 325, 850, false, backEaseOutInterpolator);
        animateYPosition(loginButton, 450, 1350, false, backEaseOutInterpolator);
        animateYPosition(forgot, 450, 1550, false, backEaseOutInterpolator);
    }

    /**
     * Restores the form after the progress spinner; mLoginButton exists only when the layout was
     * inflated.
     */
    public void showRegularFields() {
        CommonHelpers.crossFade(findViewById(R.id.progress_bar), findViewById(R.id.login_credentials));
        mLoginButton.setEnabled(true);
    }

}
