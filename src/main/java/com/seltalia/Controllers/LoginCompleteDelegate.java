/*
 * Declares the two callbacks that report how a login ended: finished, or not verified.
 */
package com.seltalia.Controllers;

import retrofit.RetrofitError;

/**
 * Receives the result of LoginController.login.
 */
public interface LoginCompleteDelegate {
    void onLoginComplete(boolean success, RetrofitError error, String message);

    void onLoginNotVerified();
}
