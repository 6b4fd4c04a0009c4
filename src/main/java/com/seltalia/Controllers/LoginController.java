package com.seltalia.Controllers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.AutoLoginActivity;
import com.seltalia.patientreach.activity.Login;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.support.LoginAsyncTask;

import java.util.ArrayDeque;

import retrofit.RetrofitError;

/**
 * Runs logins through LoginAsyncTask. Tasks run one after another (AsyncTask's serial executor)
 * and report back in start order, so each result goes to the oldest waiting delegate.
 */
public class LoginController {

    private static LoginController instance = null;

    /**
     * Touched on the main thread only.
     */
    private final ArrayDeque<LoginCompleteDelegate> delegates = new ArrayDeque<LoginCompleteDelegate>();

    public static synchronized LoginController getInstance() {
        if (instance == null)
            instance = new LoginController();
        return instance;
    }

    public static void AutoLoginWithCredentials(String username, String password, Login from) {
        Intent intent = new Intent(from, AutoLoginActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        from.startActivity(intent);
        from.finish();
    }

    public void login(final String username, final String password, final LoginCompleteDelegate delegate) {
        PatientReachAPI.getInstance().setCredentials(username, password);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegates.add(delegate);
                LoginAsyncTask task = new LoginAsyncTask();
                task.userName = username;
                task.password = password;
                task.execute(LoginController.this);
            }
        });
    }

    public void onLoginComplete(boolean success, RetrofitError error, String message) {
        delegates.poll().onLoginComplete(success, error, message);
    }

    /**
     * The server's user carries no password; the one used to log in is put back on it.
     */
    public void onLoginNotVerified(String password) {
        UserInformation.userInfo().getApiUser().setPassword(password);
        delegates.poll().onLoginNotVerified();
    }
}
