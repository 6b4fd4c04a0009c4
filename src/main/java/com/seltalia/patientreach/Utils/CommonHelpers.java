/*
 * Static helpers shared by the screens, most of them backed by one private preferences file named
 * "patientreach". That file holds the username, the password encrypted with AES-GCM, the base URL,
 * per-user passcodes and lock stamps, and each user's hidden practices. The progress dialog is one
 * static field, and every showProgress and dismissProgress variant works through it.
 * handleCommonErrors sends errors to showErrorMessage or logout, and logout clears the saved
 * credentials, the API credentials and the user info in one step.
 */
package com.seltalia.patientreach.Utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.activity.Login;
import com.seltalia.patientreach.api.PatientReachAPI;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import retrofit.RetrofitError;

/**
 * App-wide static helpers: saved credentials and settings, messages, progress and small formatters.
 */
public class CommonHelpers extends InternalCommonHelpers {

    /**
     * The preference key is this prefix plus the username as given. Unlike the passcode and lock
     * keys it is not lower-cased, so usernames that differ only in case get separate sets.
     */
    public static final String provPrefPrefix = "hiddenpractices.";

    public static final String kFlurryAccountCreated = "AccountCreated";
    public static final String kFlurryAppointmentNotificationFetchFailure = "AppointmentNotificationFetchFailure";
    public static final String kFlurryAppointmentNotificationLoginFailure = "AppointmentNotificationLoginFailure";
    public static final String kFlurryAppointmentRequestWorkflowFailure = "AppointmentRequestWorkflowFailure";
    public static final String kFlurryFailedLoginEvent = "FailedLogin";
    public static final String kFlurryForgotPasswordEvent = "ForgotPassword";
    public static final String kFlurryGCMBalanceCheckFailure = "GCMBalanceCheckFailure";
    public static final String kFlurryGCMLoginFailure = "GCMLoginFailure";
    public static final String kFlurryGCMRegisterTokenFailure = "GCMRegisterTokenFailure";
    public static final String kFlurryGCMUnregisterTokenFailure = "GCMUnregisterTokenFailure";
    public static final String kFlurryInsuranceCardCreatedError = "InsuranceCardCreatedError";
    public static final String kFlurryInsuranceCardCreatedEvent = "InsuranceCardCreated";
    public static final String kFlurryInsuranceCardDeletedError = "InsuranceCardDeletedError";
    public static final String kFlurryInsuranceCardDeletedEvent = "InsuranceCardDeleted";
    public static final String kFlurryInsuranceCardUpdatedError = "InsuranceCardUpdatedError";
    public static final String kFlurryInsuranceCardUpdatedEvent = "InsuranceCardUpdated";
    public static final String kFlurryLogError = "Error";
    public static final String kFlurryManualLink = "ManualLink";
    public static final String kFlurryManualLinkError = "ManualLinkError";
    public static final String kFlurryPaymentSubmissionError = "PaymentSubmissionError";
    public static final String kFlurryPaymentTokenizingError = "PaymentTokenizingError";
    public static final String kFlurryPracticeAppointmentConfirmation = "PracticeAppointmentConfirmation";
    public static final String kFlurryPracticeAppointmentRequest = "PracticeAppointmentRequest";
    public static final String kFlurryPracticePaymentEvent = "PracticePayment";
    public static final String kFlurryPracticePaymentRecordingFailure = "PracticePaymentRecordingFailure";
    public static final String kFlurryRegisterDuplicateAccount = "RegisterDuplicateAccount";
    public static final String kFlurryRegisterPage1Event = "RegisterPage1";
    public static final String kFlurryRegisterPage2Event = "RegisterPage2";
    public static final String kFlurryRegisterPasswordEvent = "RegisterPassword";
    public static final String kFlurryRegistrationStarted = "RegistrationStarted";
    public static final String kFlurryResetPassword = "ResetPassword";
    public static final String kFlurrySuccessfulLogin = "SuccessfulLogin";
    public static final String kFlurryUserVerification = "UserVerification";

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String BASE_URL = "baseURL";
    /**
     * Ends in a dot because the username is appended to form a per-user key.
     */
    private static final String PASSCODE = "passcode.";
    private static final String LOGIN_LOCKED = "loginlocked.";
    /**
     * GCM needs no padding. The IV travels with the ciphertext, and decryption uses a 128-bit tag.
     */
    private static final String CIPHER = "AES/GCM/NoPadding";

    /**
     * Only one progress dialog exists app-wide; showing a new one replaces it.
     */
    private static ProgressDialog progressDialog;

    public static SharedPreferences getSharedPrefs() {
        // Relies on PatientReach.onCreate having set the context; before that, getAppContext
        // returns null and this call fails.
        return PatientReach.getAppContext().getSharedPreferences("patientreach", Context.MODE_PRIVATE);
    }

    public static String getSavedUsername() {
        return getSharedPrefs().getString(USERNAME, null);
    }

    public static void setUsername(String username) {
        getSharedPrefs().edit().putString(USERNAME, username).apply();
    }

    /**
     * Kept as "iv:ciphertext" (Base64), encrypted with an AES key stored in the files dir.
     */
    public static String getSavedPassword() {
        String saved = getSharedPrefs().getString(PASSWORD, null);
        if (saved == null)
            return null;
        try {
            // parts[0] is the IV and parts[1] the ciphertext with its tag. A malformed value, a
            // changed key file or altered data throws here, and the caller gets null.
            String[] parts = saved.split(":");
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            Log.e("CommonHelpers", "Saved password unreadable", e);
            return null;
        }
    }

    public static void setPassword(String password) {
        String saved = null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // Without explicit parameters the provider picks a fresh random IV for each save, and
            // getIV reads it back for storage.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            saved = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(password.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("CommonHelpers", "Password not saved", e);
        }
        // If encryption fails, saved stays null, and putString with null removes the entry, so the
        // old password is dropped rather than kept.
        getSharedPrefs().edit().putString(PASSWORD, saved).apply();
    }

    /**
     * Synchronized so that two first-time callers cannot each generate and save a different key.
     * That would leave one password encrypted under a key that was overwritten.
     */
    private static synchronized SecretKey secretKey() throws Exception {
        File keyFile = new File(PatientReach.getAppContext().getFilesDir(), "prefs.key");
        // A key file that is absent, or that loadKey cannot turn into a key, leads to a new key.
        // Passwords saved under the old key then become unreadable.
        SecretKey key = keyFile.exists() ? loadKey(keyFile) : null;
        if (key == null) {
            key = generateKey();
            saveKey(key, keyFile);
        }
        return key;
    }

    public static boolean userCredentialsAvailable() {
        // Both values must be non-empty; the password check decrypts on every call.
        return !TextUtils.isEmpty(getSavedUsername()) && !TextUtils.isEmpty(getSavedPassword());
    }

    public static String getSavedBaseURL() {
        return getSharedPrefs().getString(BASE_URL, null);
    }

    public static void setBaseURL(String baseURL) {
        getSharedPrefs().edit().putString(BASE_URL, baseURL).apply();
    }

    public static String loadSavedPasscode(String username) {
        // Lower-casing makes the key ignore case, so "Alice" and "alice" share one passcode.
        return getSharedPrefs().getString((PASSCODE + username).toLowerCase(), null);
    }

    public static void savePasscode(String pattern, String username) {
        getSharedPrefs().edit().putString((PASSCODE + username).toLowerCase(), pattern).apply();
    }

    public static long getLoginLockedStamp(String username) {
        // Returns 0 when this user was never locked; otherwise the wall-clock milliseconds
        // recorded by setLoginLocked.
        return getSharedPrefs().getLong((LOGIN_LOCKED + username).toLowerCase(), 0);
    }

    public static void setLoginLocked(String username) {
        getSharedPrefs().edit().putLong((LOGIN_LOCKED + username).toLowerCase(), System.currentTimeMillis()).apply();
    }

    /**
     * The set of hidden practices (subscriber idx strings); null when none was ever stored.
     */
    public static Set<String> getPreferredProviders(SharedPreferences prefs, String username) {
        return prefs.getStringSet(provPrefPrefix + username, null);
    }

    public static void setDisplayPractice(String username, String subscriberIdx, boolean hide) {
        SharedPreferences prefs = getSharedPrefs();
        // Copied because the set returned by getStringSet must not be modified, and writing the
        // same instance back might not be stored as a change.
        Set<String> hidden = new HashSet<String>(prefs.getStringSet(provPrefPrefix + username, new HashSet<String>()));
        if (hide)
            hidden.add(subscriberIdx);
        else
            hidden.remove(subscriberIdx);
        prefs.edit().putStringSet(provPrefPrefix + username, hidden).apply();
    }

    /**
     * Handles errors without an HTTP response (message shown) and 401 (logout); returns false for
     * every other error so the caller can handle it.
     */
    public static boolean handleCommonErrors(Activity activity, RetrofitError error) {
        // A null error is left to the caller, just like unhandled statuses.
        if (error == null)
            return false;
        // No response means the request got no HTTP answer at all. A NETWORK kind shows
        // server_not_found, and any other kind shows the generic message.
        if (error.getResponse() == null) {
            showErrorMessage(activity, error.getKind() == RetrofitError.Kind.NETWORK ? activity.getString(R.string.server_not_found) : null);
            return true;
        }
        // Only a 401 logs out; it also clears the saved credentials and returns to Login.
        if (error.getResponse().getStatus() == activity.getResources().getInteger(R.integer.HTTP_UNAUTHORIZED)) {
            logout(activity, true);
            return true;
        }
        return false;
    }

    public static void showErrorMessage(Activity activity, String message) {
        if (message == null)
            message = activity.getString(R.string.generic_network_error);
        Crouton.makeText(activity, message, Style.ALERT).show();
    }

    public static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showProgress(Activity activity, String message) {
        showProgress(activity, message, null);
    }

    /**
     * Replaces any dialog already up (without firing its listener); the listener runs when this
     * one is dismissed.
     */
    public static void showProgress(Activity activity, String message, DialogInterface.OnDismissListener listener) {
        // The quiet dismissal drops the old dialog's listener, so replacing a dialog never runs
        // it.
        dismissProgress(true);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        // The back key cannot close it; only a dismissProgress call does.
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(listener);
        progressDialog.show();
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            // Clearing the field first means any later show or dismiss call finds no dialog, so a
            // second dismissal does nothing.
            ProgressDialog dialog = progressDialog;
            progressDialog = null;
            dialog.dismiss();
        }
    }

    /**
     * Runs the listener after dismissing, also when no dialog is showing.
     */
    public static void dismissProgress(DialogInterface.OnDismissListener listener) {
        // Captured before the field is cleared. The listener receives null when nothing was
        // showing, and the listener set in showProgress also runs on this path.
        ProgressDialog dialog = progressDialog;
        dismissProgress();
        listener.onDismiss(dialog);
    }

    /**
     * Quiet dismissal (screen pausing, dialog replaced): the showProgress listener is dropped.
     */
    public static void dismissProgress(boolean quiet) {
        // With quiet false, or no dialog showing, this is just dismissProgress().
        if (quiet && progressDialog != null)
            progressDialog.setOnDismissListener(null);
        dismissProgress();
    }

    public static void dismissKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void crossFade(final View from, View to) {
        long duration = from.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Alpha is set to zero before the view becomes visible, so it does not flash at full
        // opacity. Clearing the listener stops a fade-out listener from an earlier crossFade on
        // this view from hiding it again.
        to.setAlpha(0f);
        to.setVisibility(View.VISIBLE);
        to.animate().alpha(1f).setDuration(duration).setListener(null);
        from.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE only once the fade ends, so the outgoing view stays visible while it fades.
                from.setVisibility(View.GONE);
            }
        });
    }

    public static boolean isEmailValid(String email) {
        // The emptiness check stops null from reaching the matcher.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 8 to 19 characters, at least one letter and one digit, not the username.
     */
    public static boolean isPasswordValid(String password, String username) {
        // For example, "abcdefg1" passes with 8 characters, a letter and a digit, "12345678" fails
        // for lack of a letter, and any 20-character password fails. (?s) lets the dot match
        // newlines, and a null password throws.
        return password.length() >= 8 && password.length() < 20
                && password.matches("(?s).*\\p{L}.*") && password.matches("(?s).*\\d.*")
                && !password.equalsIgnoreCase(username);
    }

    public static String formattedPhoneNumber(String phone) {
        if (phone == null)
            return null;
        // "555.123.4567" has 10 digits and becomes "(555) 123-4567". "+1 555 123 4567" has 11
        // digits, so it is returned unchanged.
        String digits = unformattedPhoneNumber(phone);
        if (digits.length() != 10)
            return phone;
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    public static String unformattedPhoneNumber(String phone) {
        // Strips every non-digit; a null phone throws here, which formattedPhoneNumber guards
        // against.
        return phone.replaceAll("\\D", "");
    }

    /**
     * Renders assets/name at the given pixel size; the view is left empty when that fails.
     */
    public static void loadSVGImage(ImageView imageView, String name, int width, int height) {
        Bitmap bitmap = null;
        try {
            SVG svg = SVG.getFromAsset(imageView.getContext().getAssets(), name);
            // Setting the document size makes the SVG scale to fill the bitmap exactly.
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap));
        } catch (Exception e) {
            Log.e("CommonHelpers", "SVG " + name + " not loaded", e);
            // Reset so a half-built bitmap is never shown; setImageBitmap(null) clears the view.
            bitmap = null;
        }
        imageView.setImageBitmap(bitmap);
    }

    public static void loadSVGImage(ImageView imageView, String name, int width, int height, int tintColor) {
        loadSVGImage(imageView, name, width, height);
        // SRC_IN paints the tint only where the image has alpha, so the shape keeps its outline.
        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    public static DisplayImageOptions displayImageOptions() {
        // Caches images both in memory and on disk; PatientReach uses this as the image loader's
        // default.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    public static DateTimeFormatter weekDayFormatter() {
        // "EEEE" gives the full weekday name in the default locale.
        return DateTimeFormat.forPattern("EEEE");
    }

    public static boolean FLOAT_EQ_ZERO(double value) {
        // The tolerance is 0.00001, so 0.000009 counts as zero and 0.00002 does not.
        return Math.abs(value) < 0.00001;
    }

    /**
     * Forgets the saved credentials and the signed-in user; with showLogin the app restarts at
     * Login.
     */
    public static void logout(Activity activity, boolean showLogin) {
        // Only username and password are removed. The base URL, passcodes, lock stamps and hidden
        // practices stay.
        getSharedPrefs().edit().remove(PASSWORD).remove(USERNAME).apply();
        PatientReachAPI.getInstance().clearCredentials();
        UserInformation.userInfo().clearApiUserInfo();
        // A quiet dismissal, so a pending progress listener does not run after logging out.
        dismissProgress(true);
        if (showLogin) {
            Intent intent = new Intent(activity, Login.class);
            // CLEAR_TASK together with NEW_TASK empties the whole back stack, leaving Login as its
            // only screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        // The current screen finishes even when showLogin is false.
        activity.finish();
    }

    public static void showStartup(Activity activity) {
        Intent intent = new Intent(activity, Login.class);
        // Without CLEAR_TASK, screens below an existing Login stay. CLEAR_TOP only removes those
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void sendFeedback(Activity activity) {
        // ACTION_SENDTO with a mailto Uri limits the chooser to email apps.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@example.com")));
    }
}
