package com.seltalia.Controllers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.AutoLoginActivity;
import com.seltalia.patientreach.activity.Login;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.support.LoginAsyncTask;

import retrofit.RetrofitError;

/**
 * Runs logins through LoginAsyncTask. Each task reports to a controller of its own that holds the
 * delegate of that login, so the UI and the services can log in at once.
 */
public class LoginController {

    private static LoginController instance = null;

    private LoginCompleteDelegate delegate;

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
                LoginController taskController = new LoginController();
                taskController.delegate = delegate;
                LoginAsyncTask task = new LoginAsyncTask();
                task.userName = username;
                task.password = password;
                task.execute(taskController);
            }
        });
    }

    public void onLoginComplete(boolean success, RetrofitError error, String message) {
        delegate.onLoginComplete(success, error, message);
    }

    /**
     * The server's user carries no password; the one used to log in is put back on it.
     */
    public void onLoginNotVerified(String password) {
        UserInformation.userInfo().getApiUser().setPassword(password);
        delegate.onLoginNotVerified();
    }
}
