/*
 * Shows a country-specific terms-of-service page and, on Next, sends the user collected in
 * UserInformation to the API's createUser, with this activity as the asynchronous callback. On
 * success it starts a login through LoginController with the stored username and password, passing
 * itself as the completion delegate. Both login callbacks save those credentials through
 * CommonHelpers, and the not-verified callback also opens the verification step. On failure the
 * spinner is swapped back for the page and the error is shown; a bad-request response whose body
 * starts with "10" also offers to go to login.
 */
package com.seltalia.patientreach.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.seltalia.Controllers.LoginCompleteDelegate;
import com.seltalia.Controllers.LoginController;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class RegistrationTermsOfService extends AppCompatActivity implements LoginCompleteDelegate, retrofit.Callback<Void> {
    /**
     * Lets the anonymous dialog listeners refer to the activity.
     */
    protected RegistrationTermsOfService mSelfPointer;

    /**
     * Swaps the page for a spinner before the request starts; failure swaps them back, and success
     * leaves the spinner in place.
     */
    protected void createAccount() {
        CommonHelpers.crossFade(findViewById(R.id.webViewTermsOfService), findViewById(R.id.termsSpinnerView));
        String primaryPhoneNumber = null;
        if ((UserInformation.userInfo().getApiUser().getPhoneNumbers() != null) && (UserInformation.userInfo().getApiUser().getPhoneNumbers().size() > 0)) {
            primaryPhoneNumber = UserInformation.userInfo().getApiUser().getPhoneNumbers().get(0);
        }
        if (primaryPhoneNumber != null) {
            // For example "(555) 123-4567" is stored as "5551234567" before the request is built.
            String convertedPhoneNumber = createAccountFriendlyPhoneNumber(primaryPhoneNumber);

            // Replace the stored number with its digits-only form
            UserInformation.userInfo().getApiUser().removeAllPhoneNumbers();
            UserInformation.userInfo().getApiUser().addPhoneNumber(convertedPhoneNumber);
        }

        // Takes the country from the device's default locale, the same value that picks the terms
        // file in onCreate.
        UserInformation.userInfo().getApiUser().setCountryCode(Locale.getDefault().getCountry());
        PatientReachAPI.getInstance().createUser(UserInformation.userInfo().getApiUser(), this);
    }

    /**
     * Removes only parentheses, spaces and hyphens; any other character stays in the result.
     */
    protected String createAccountFriendlyPhoneNumber(String phoneNumber) {
        return phoneNumber.replace("(", "").replace(")", "").replace(" ", "").replace("-", "");
    }

    @Override
    public void failure(RetrofitError error) {
        // Hide the spinner
        CommonHelpers.crossFade(findViewById(R.id.termsSpinnerView), findViewById(R.id.webViewTermsOfService));

        // Show a popup with the message from the server
        CommonHelpers.showErrorMessage(mSelfPointer, error.getLocalizedMessage());

        //Was there an existing account?
        if ((error.getResponse() != null) && (error.getResponse().getStatus() == getResources().getInteger(R.integer.HTTP_BAD_REQUEST))) {
            //Was it because a person with the same info already exists?
            String body = getBodyString(error.getResponse().getBody());
            if (body.startsWith("10")) {
                new AlertDialog.Builder(mSelfPointer)
                        .setTitle("Account Exists")
                        .setMessage("An account with this personal information already exists.  Would you like to login?")
                        .setPositiveButton("Go To Login", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, String> logInfo = new HashMap<String, String>() {{
                                    if (UserInformation.userInfo().getApiUser().getUserName() != null)
                                        put("username", UserInformation.userInfo().getApiUser().getUserName());
                                    if (UserInformation.userInfo().getApiUser().getFirstName() != null)
                                        put("firstname", UserInformation.userInfo().getApiUser().getFirstName());
                                    if (UserInformation.userInfo().getApiUser().getLastName() != null)
                                        put("lastname", UserInformation.userInfo().getApiUser().getLastName());
                                }};
                                FlurryAgent.logEvent(CommonHelpers.kFlurryRegisterDuplicateAccount, logInfo);

                                //Start over, so remove the registration2 & registration3 (this) activities
                                CommonHelpers.showStartup(mSelfPointer);
                                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an
                                // existing Login instance in the task, so the registration screens
                                // are not left behind it.
                                Intent intent = new Intent(mSelfPointer, Login.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel only dismisses the dialog, and the user stays on the terms
                            // page.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        }
    }

    /**
     * Appends the system line separator after every line read, so non-empty text ends with one; on
     * an IOException the result stays empty, and try-with-resources closes the reader either way.
     */
    public String getBodyString(TypedInput body) {
        String bodyString = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(body.in()))) {
            StringBuilder out = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append(newLine);
            }
            bodyString = out.toString();
        } catch (IOException e) {
           e.printStackTrace();
        }
        return bodyString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelfPointer = this;

        setContentView(R.layout.terms_of_service);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setIcon(android.R.color.transparent);
        }

        // Builds the asset name from the default locale's country, e.g.
        // "ServiceAgreement_US.html"; a missing asset throws IOException and the fallback page is
        // used instead.
        String fileToLoad = "ServiceAgreement_"+Locale.getDefault().getCountry()+".html";
        AssetManager assetManager = getAssets();
        String webText;
        try {
            InputStream fileInput = assetManager.open(fileToLoad);
            // Sizes the buffer from available(), reads it in a single call and decodes the bytes
            // with the platform's default charset.
            int size = fileInput.available();
            byte[] buffer = new byte[size];
            fileInput.read(buffer);
            fileInput.close();
            webText = new String(buffer);
        } catch (IOException e) {
            // The fallback page ends with the asset name that failed to load.
            webText = "<h1>Unable to load a local copy of the Terms of Service.  Please visit <a href=\"http://www.vendor.example\">vendor.example</a> to obtain a copy of the Terms of Service. </h1><BR>"+fileToLoad;
        }
        final WebView web = (WebView) findViewById(R.id.webViewTermsOfService);
        // No base URL is given, so the page loads as inline HTML.
        web.loadDataWithBaseURL(null, webText, "text/html", "utf-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration_terms_menu, menu);
        return true;
    }

    @Override
    public void onLoginComplete(boolean success, RetrofitError error, String message) {
        CommonHelpers.setUsername(UserInformation.userInfo().getApiUser().getUserName());
        CommonHelpers.setPassword(UserInformation.userInfo().getApiUser().getPassword());
    }

    @Override
    public void onLoginNotVerified() {
        CommonHelpers.setUsername(UserInformation.userInfo().getApiUser().getUserName());
        CommonHelpers.setPassword(UserInformation.userInfo().getApiUser().getPassword());

        startActivity(new Intent(mSelfPointer, RegistrationVerification.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Returning false leaves Home navigation to the system.
                result = false;
                break;

            case R.id.action_next:
                // Starts the request; the outcome arrives later in success or failure.
                createAccount();
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Crouton.cancelAllCroutons();
    }

    /**
     * Cannot be dismissed except with OK, which returns to the startup screen.
     */
    public void sentResetEmail() {
        new AlertDialog.Builder(mSelfPointer)
                .setTitle("Reset verification sent")
                .setMessage("You have been sent a password reset email. Please follow the directions in the email to proceed.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonHelpers.showStartup(mSelfPointer);
                    }
                }).setCancelable(false).show();
    }

    @Override
    public void success(Void aVoid, Response response) {
        // The account exists at this point; the login outcome arrives in onLoginComplete or
        // onLoginNotVerified, while the analytics event is logged right away.
        LoginController.getInstance().login(UserInformation.userInfo().getApiUser().getUserName(), UserInformation.userInfo().getApiUser().getPassword(), this);
        Map<String, String> logInfo = new HashMap<String, String>() {{
            if (UserInformation.userInfo().getApiUser().getUserName() != null)
                put("username", UserInformation.userInfo().getApiUser().getUserName());
        }};
        FlurryAgent.logEvent(CommonHelpers.kFlurryAccountCreated, logInfo);
    }
}
