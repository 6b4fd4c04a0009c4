/*
 * Lets a signed-in user change their password. The menu's change action runs VerifyFields, and
 * ChangePasswordAction runs only if every check passes; it sends the new password under the
 * current API user's name while a progress dialog is shown. On success the password is saved
 * through CommonHelpers and the API credentials are updated, then the screen closes and a toast
 * appears. On failure the error goes either to the shared handler or to an error dialog. Both
 * methods read the three EditText fields bound in onCreate, so neither may run before it.
 */
package com.seltalia.patientreach.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.Password;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePassword extends BaseActivity {

    protected EditText mNewPassword;
    protected EditText mConfirmPassword;
    protected EditText mOldPassword;

    /**
     * Assumes VerifyFields has already passed, since it checks nothing itself; only the user name
     * and the new password go to the server, never the old one.
     */
    protected void ChangePasswordAction() {

        CommonHelpers.showProgress(this, getString(R.string.changePasswordActionMessage));

        //setup pass and sync
        final Password pass = new Password();
        pass.setUserName(UserInformation.userInfo().getApiUser().getUserName());
        pass.setPassword(mNewPassword.getText().toString());
        PatientReachAPI.getInstance().changePassword(pass, new Callback<Void>() {

            @Override
            public void failure(RetrofitError e) {

                final String message = e.getLocalizedMessage();

                // When handleCommonErrors returns true, only the progress dialog is closed and no
                // message is shown from here.
                if(CommonHelpers.handleCommonErrors(ChangePassword.this, e)) {
                    //dismiss the progress dialog
                    CommonHelpers.dismissProgress();
                } else {
                    //present an error message
                    CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The keyboard is hidden and the error shown only after the progress
                            // dialog has gone.
                            CommonHelpers.dismissKeyboard(ChangePassword.this);
                            CommonHelpers.showErrorMessage(ChangePassword.this, message);
                        }
                    });
                }
            }

            @Override
            public void success(Void result, Response response) {

                // The password is read from the field again rather than taken from pass, so it is
                // the field's text at the moment the response arrives.
                final String password = mNewPassword.getText().toString();
                //store the new password locally, then update the API credentials too
                CommonHelpers.setPassword(password);
                PatientReachAPI.getInstance().setCredentials(UserInformation.userInfo().getApiUser().getUserName(), password);
                
                CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //pop back to the preferences page
                        finish();
                        // finish() only schedules the close, so this code still runs; the toast
                        // uses the application context because this activity is finishing.
                        String textPasswordChanged = getResources().getString(R.string.password_changed);
                        Toast toast = Toast.makeText(getApplicationContext(), textPasswordChanged, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                // Double-brace initialization builds an anonymous HashMap subclass; the username
                // entry is added only when the name is non-null, so the map holds two or three
                // entries.
                HashMap<String, String> flurryPwdChanged = new HashMap<String, String>(){{
                  put("status", "success");
                  put("location", "preferences");
                  if (pass.getUserName() != null)
                    put("username", pass.getUserName());
                }};
                FlurryAgent.logEvent(CommonHelpers.kFlurryResetPassword, flurryPwdChanged);
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows that single message
     * and returns false. For example, if the old password matches the saved one but the new
     * password is "x1" and the confirm field is "x2", the mismatch check fails, so "x1" is never
     * tested for validity. Because the old-equals-new check comes last, a new password that is
     * both invalid and the same as the old one is reported as invalid.
     */
    protected Boolean VerifyFields() {

        //fetch the old password and compare
        String oldPassword = CommonHelpers.getSavedPassword();

        //grab the two possible new passwords
        String firstPass = mNewPassword.getText().toString();
        String secondPass = mConfirmPassword.getText().toString();
        String pass = mOldPassword.getText().toString();

        String message = null;
        Boolean passwordInvalid = false;

        if((null == pass) || (pass.length() == 0)) {
            message = getString(R.string.changePasswordNeedOldPassword);
        } else if(!oldPassword.equals(pass)) {
            message = getString(R.string.changePasswordOldPasswordIncorrect);
        } else if((null == firstPass) || (firstPass.length() == 0)) {
            message = getString(R.string.changePasswordNeedNewPassword);
        } else if((null == secondPass) || (secondPass.length() == 0)) {
            message = getString(R.string.changePasswordNeedConfirmPassword);
        } else if(!firstPass.equals(secondPass)) {
            message = getString(R.string.changePasswordNewPassDoesntMatch);
        } else if (!CommonHelpers.isPasswordValid(firstPass, UserInformation.userInfo().getApiUser().getUserName())) {
            message = getString(R.string.changePasswordNewPassInvalid);
            passwordInvalid = true;
        } else if (firstPass.equals(pass)){
            message = getString(R.string.changePasswordOldMatchesNew);
        }

        //determine if the passwords are valid
        Boolean result = true;
        if(message != null) {
            result = false;
            CommonHelpers.showErrorMessage(this, message);
            // Only the invalid-password case hides the keyboard after the message.
            if (passwordInvalid) {
                CommonHelpers.dismissKeyboard(ChangePassword.this);
            }
        }

        return result;
    }

    @Override
    protected String actionBarTitle() {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field lookups must follow setContentView, because findViewById searches the layout
        // it sets.
        setContentView(R.layout.change_password);

        //determine references to the input fields
        mNewPassword = (EditText)findViewById(R.id.editNewPassword);
        mConfirmPassword = (EditText)findViewById(R.id.editPasswordConfirm);
        mOldPassword = (EditText)findViewById(R.id.editCurrentPassword);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_change:

                //check if we pass muster to call the server
                if(VerifyFields()) {

                    ChangePasswordAction();
                }
                break;
        }

        // Returns true for every item, including ids not matched above, so the selection always
        // counts as handled.
        return true;
    }
}
