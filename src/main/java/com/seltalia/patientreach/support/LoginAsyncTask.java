/*
 * Runs a login on a background thread. It looks up the API user for userName and stores it in the
 * shared UserInformation singleton. It then loads the summary (the card-connect URL and the
 * subscribers) and, when the summary has a subscriber list, the mobile users. doInBackground
 * returns null on success or a user-facing error message, and it keeps the last RetrofitError it
 * caught. onPostExecute then reports to the LoginController passed as the first execute argument.
 * userName and password must be set on the task before execute, because both phases read them, and
 * failures are also logged as Flurry failed-login events.
 */
package com.seltalia.patientreach.support;

import android.content.Context;
import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;
import com.seltalia.Controllers.LoginController;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.APIConfig;
import com.seltalia.patientreach.model.APIUser;
import com.seltalia.patientreach.model.MobileUser;
import com.seltalia.patientreach.model.Subscriber;
import com.seltalia.patientreach.model.Summary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class LoginAsyncTask extends AsyncTask<LoginController, Integer, String> {

    /**
     * Must be assigned before execute(). It is sent to getUser, put into error messages and saved
     * through CommonHelpers on success.
     */
    public String userName;
    /**
     * Not used in the lookup. It is only handed on in onPostExecute, either to onLoginNotVerified
     * or to CommonHelpers.setPassword.
     */
    public String password;
    /**
     * Reset to true on each run. It becomes false only when the API user has a first name and
     * isVerified() is false, and onPostExecute reads it to choose the not-verified path.
     */
    protected Boolean verified;

    /**
     * Set from the first execute argument. When no argument is given it stays null, and then
     * onPostExecute does nothing.
     */
    LoginController controller = null;
    /**
     * Holds the last RetrofitError caught, which is handed to onLoginComplete on failure; a later
     * catch overwrites an earlier one.
     */
    RetrofitError retrofitError = null;


    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    @Override
    protected String doInBackground(LoginController... params) {
        String err = null;
        verified = true;
        // A cancelled task, or a call with no controller, returns before any network call is made.
        // With no arguments, onPostExecute finds no controller and does nothing.
        if (isCancelled() || params.length <= 0)
            return null;
        controller = params[0];

        APIUser user = null;

        try {
            // get an api user object
            user = PatientReachAPI.getInstance().getUser(userName);
        } catch (RetrofitError ex) {
            // For network-kind errors that have an HTTP response, the message carries its status,
            // so a 503 gives "Network Error 503". Without a response, the message is the
            // exception's localized text or, failing that, the generic_network_error string.
            if (ex.getKind() == RetrofitError.Kind.NETWORK) {
                if (ex.getResponse() != null)
                    err = "Network Error " + ex.getResponse().getStatus();
                else
                    err = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : PatientReach.getAppContext().getString(R.string.generic_network_error);
            } else {

                // For other kinds of error, a status equal to the HTTP_UNAUTHORIZED integer
                // resource means a wrong password, and anything else gives a general failure. Only
                // this branch logs the initialFailure event.
                if (ex.getResponse() != null && ex.getResponse().getStatus() == PatientReach.getAppContext().getResources().getInteger(R.integer.HTTP_UNAUTHORIZED))
                    err = "Invalid password for " + userName + ".";
                else
                    err = "Unable to login as " + userName + ".";

                // The anonymous HashMap subclass fills itself in its instance initializer. It adds
                // the entered username only when that is non-null.
                FlurryAgent.logEvent(CommonHelpers.kFlurryFailedLoginEvent, new HashMap<String, String>() {{
                    put("errorType", "initialFailure");
                    if (userName != null) {
                        put("entered username", userName);
                    }
                }});
            }
            retrofitError = ex;
        }
        // The second phase runs only when getUser returned a user. The user is stored before the
        // summary calls, so it stays set even if those calls fail.
        if (user != null) {

            UserInformation.userInfo().setApiUser(user);

            // A user with no first name counts as verified, whatever isVerified() returns.
            if (user.getFirstName() != null && !user.isVerified())
                verified = false;

            try {
                // load summary
                Summary summary = PatientReachAPI.getInstance().getSummary(user.getApiUserIdx());
                if (summary != null) {
                    // Make sure to load up anything from APIConfig we may need
                    APIConfig config = summary.getApiConfig();
                    // setCardConnectUrl is called only for a URL that is non-null and non-empty.
                    if (config != null && config.getCardConnectUrl() != null &&
                            !config.getCardConnectUrl().isEmpty())
                        UserInformation.userInfo().setCardConnectUrl(config.getCardConnectUrl());

                    List<Subscriber> subscribers = summary.getSubscribers();
                    // Mobile users are fetched whenever the summary has a subscriber list, even an
                    // empty one. A null list skips both the setter and the fetch.
                    if (subscribers != null) {
                        UserInformation.userInfo().setSubscribers(subscribers);
                        try {
                            List<MobileUser> mobileUsers = PatientReachAPI.getInstance().getMobileUsers(user.getApiUserIdx());

                            if (mobileUsers != null)
                                UserInformation.userInfo().setUserMobileUsers(mobileUsers);

                        } catch (RetrofitError ex) {
                            // When this fails, the user and subscribers are already stored, but an
                            // error is still returned, so the login is reported as failed. The
                            // failure is logged as partialFailure.
                            if (ex.getKind() == RetrofitError.Kind.NETWORK) {
                                if (ex.getResponse() != null)
                                    err = "Network Error " + ex.getResponse().getStatus();
                                else
                                    err = "Unable to login as " + userName + ".  Please contact your provider.";
                            } else {
                                err = "Unable to login as " + userName + ".  Please contact your provider.";
                            }
                            Map map = new HashMap<String, String>();
                            map.put("errorType", "partialFailure");
                            if (user.getUserName() != null)
                                map.put("entered username", user.getUserName());
                            FlurryAgent.logEvent(CommonHelpers.kFlurryFailedLoginEvent, map);
                            retrofitError = ex;
                        }
                    }
                }
            } catch (RetrofitError ex) {
                // A summary failure of network kind gets the same messages as the getUser catch;
                // other kinds get the notify-your-provider message.
                if (ex.getKind() == RetrofitError.Kind.NETWORK) {
                    if (ex.getResponse() != null)
                        err = "Network Error " + ex.getResponse().getStatus();
                    else
                        err = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : PatientReach.getAppContext().getString(R.string.generic_network_error);
                } else {
                    err = "Unable to login as " + userName + ".  Please notify your provider.";
                    Map map = new HashMap<String, String>();
                    map.put("errorType", "foreground");
                    if (user.getUserName() != null)
                        map.put("username", user.getUserName());
                    // A non-network summary failure logs a failed-login event in addition to the
                    // one logged below.
                    FlurryAgent.logEvent(CommonHelpers.kFlurryFailedLoginEvent, map);
                }
                // Every summary failure, network or not, logs a partialFailure event and records
                // the error.
                Map map = new HashMap<String, String>();
                map.put("errorType", "partialFailure");
                if (user.getUserName() != null)
                    map.put("entered username", user.getUserName());
                FlurryAgent.logEvent(CommonHelpers.kFlurryFailedLoginEvent, map);
                retrofitError = ex;
            }

        }

        // Null means success, or an early return with no controller; any other value is the
        // message for the failure.
        return err;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Without a controller there is no one to notify.
        if (controller != null) {
            if (result == null) {
                // An unverified user's credentials are not saved; the password goes to
                // onLoginNotVerified instead.
                if (!verified) {
                    controller.onLoginNotVerified(password);
                } else {
                    // Credentials are saved only after a verified login with no errors, and before
                    // the controller is told.
                    CommonHelpers.setUsername(userName);
                    CommonHelpers.setPassword(password);
                    controller.onLoginComplete(true, null, null);
                }
            }
            else
                controller.onLoginComplete(false, retrofitError, result);
        }
    }
}
