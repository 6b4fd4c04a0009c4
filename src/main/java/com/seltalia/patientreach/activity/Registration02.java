/*
 * Collects a phone number and a birthdate as one registration step and keeps them in the shared
 * UserInformation user object that later steps read. onResume copies the stored values into the
 * fields, then attaches a formatting watcher and an input filter to the phone field. onPause
 * detaches the watcher and writes the fields back, unless the user left through Home, in which
 * case clearInformation has already emptied both the views and the stored values. The birthdate
 * text is written and parsed with Joda's medium date format in every place it is used, so those
 * places must keep agreeing on that format. The Next item validates the fields and opens the
 * password step.
 */
package com.seltalia.patientreach.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.fragment.DatePickerFragment;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Implements the DatePickerFragment listener so that a date chosen in the picker comes back
 * through onDateSet.
 */
public class Registration02 extends AppCompatActivity implements DatePickerFragment.DatePickerDialogListener {
    protected EditText mPhoneNumber;
    protected TextView mBirthdate;
    /**
     * Gives the anonymous watcher and the validation error path a reference to this activity.
     */
    protected Registration02 mSelfPointer;
    /**
     * Set to true only by the Home item and read by onPause to skip storing; only onCreate resets
     * it to false.
     */
    protected Boolean mGoingBackwards;
    /**
     * A new watcher is built on each resume, and this field holds the current one so that onPause
     * can remove exactly that instance.
     */
    protected PhoneNumberFormattingTextWatcher mPhoneWatcher;

    /**
     * Resets both the views and the shared user object, so input the user backed out of is not
     * shown again or sent later.
     */
    public void clearInformation() {
        mPhoneNumber.setText("");
        mBirthdate.setText("");
        UserInformation.userInfo().getApiUser().removeAllPhoneNumbers();
        UserInformation.userInfo().getApiUser().setBirthdate(null);
    }

    @SuppressWarnings("UnusedParameters")
    public void onClickBirthDate(View view) {
        int year = 2000;
        int month = 1;
        int day = 1;
        // When the field already holds a date, the picker opens on it; text that fails to parse
        // leaves the defaults of year 2000, month 1, day 1.
        if (mBirthdate.getText().toString().length() > 0) {
            DateTimeFormatter formatter = DateTimeFormat.mediumDate();
            try {
                DateTime date = formatter.parseDateTime(mBirthdate.getText().toString());
                year = date.getYear();
                month = date.getMonthOfYear();
                day = date.getDayOfMonth();
            } catch (IllegalArgumentException ex) {
                // Accept the default date
            }
        }
        DialogFragment dateFragment = DatePickerFragment.newInstance(year, month, day);
        dateFragment.show(getFragmentManager(), "Date Picker Fragment");
    }

    @SuppressWarnings("UnusedParameters")
    public void onClickWhy(View view) {
        CommonHelpers.showAlert(this, getString(R.string.why_text));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_02);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setIcon(android.R.color.transparent);
        }

        mSelfPointer = this;
        mPhoneNumber = (EditText)findViewById(R.id.editPhoneNumber);
        mBirthdate = (TextView)findViewById(R.id.editBirthDate);
        mGoingBackwards = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration_02_menu, menu);
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        DateTimeFormatter formatter = DateTimeFormat.mediumDate();
        // Builds midnight of the chosen day and passes monthOfYear straight to Joda, which numbers
        // months 1 to 12; the printed medium form is what storeInformation later parses back.
        DateTime date = new DateTime(year, monthOfYear, dayOfMonth, 0, 0);
        mBirthdate.setText(formatter.print(date));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_next:
                // Opens the next step only when both fields are non-empty; the analytics map gets
                // a username entry only when one is stored, so it may be empty.
                if (passesVerification(true)) {
                    startActivity(new Intent(this, RegistrationPassword.class));
                    Map<String, String> logInfo = new HashMap<String, String>() {{
                        if (UserInformation.userInfo().getApiUser().getUserName() != null){
                            put("username", UserInformation.userInfo().getApiUser().getUserName());
                        }
                    }};
                    FlurryAgent.logEvent(CommonHelpers.kFlurryRegisterPage2Event, logInfo);
                }
                break;

            case android.R.id.home:
                // Going back: clear what was entered and let the system handle the navigation
                mGoingBackwards = true;
                clearInformation();
                result = false;
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any pending Crouton error messages so they do not stay on screen over the next
        // activity.
        Crouton.cancelAllCroutons();
        // Pairs with the add in onResume; without it each resume would stack another formatting
        // watcher on the same field.
        mPhoneNumber.removeTextChangedListener(mPhoneWatcher);

        if (mGoingBackwards == false) {
            storeInformation();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Boolean result;
        result = super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_next);
        if (menuItem != null) {
            // Next is always enabled; the fields are checked when it is tapped, in
            // passesVerification.
            menuItem.setEnabled(true);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This check sees the view's own text, before the stored number is copied in below.
        if (mPhoneNumber.getText().toString().length() == 0) {
            mPhoneNumber.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        if ((UserInformation.userInfo().getApiUser().getPhoneNumbers() != null) && (UserInformation.userInfo().getApiUser().getPhoneNumbers().size() > 0)) {
            // Only the first stored number is shown, matching storeInformation, which keeps a
            // single number.
            mPhoneNumber.setText(UserInformation.userInfo().getApiUser().getPhoneNumbers().get(0));
        }

        if (UserInformation.userInfo().getApiUser().getBirthdate() != null) {
            DateTimeFormatter formatter = DateTimeFormat.mediumDate();
            mBirthdate.setText(formatter.print(UserInformation.userInfo().getApiUser().getBirthdate()));
        }

        // A listener is added on every resume and removed again in onPause, so the field carries
        // one formatting watcher.
        mPhoneWatcher = new PhoneNumberFormattingTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                if (CommonHelpers.unformattedPhoneNumber(s.toString()).length() == 10) {
                    mSelfPointer.mBirthdate.requestFocus();
                }
            }
        };
        mPhoneNumber.addTextChangedListener(mPhoneWatcher);

        // Only accept phone number characters, reject a leading 1 and keep the formatted number at 14 characters
        InputFilter[] FilterArray = new InputFilter[1];
        // Examples: typing "1" into an empty field returns "" and is dropped; inserting a digit
        // into the 14-character "(555) 123-4567" returns the replaced range, so nothing is added.
        FilterArray[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd) {
                // A single character other than a letter, digit, parenthesis, space or hyphen
                // rejects the whole insertion, pasted text included.
                for (int i = start; i < end; i++) {
                    Character charToTest = source.charAt(i);
                    Boolean isValidChar = false;
                    if ((charToTest == '(' || charToTest == ')' || charToTest == ' ' || charToTest == '-')) {
                        isValidChar = true;
                    }
                    if (!isValidChar && !Character.isLetterOrDigit(charToTest)) {
                        return "";
                    }
                }

                // Counts only what the inserted text contributes once formatting is stripped; a
                // deletion has an empty source, so this is empty.
                String startPhoneNumber = CommonHelpers.unformattedPhoneNumber(source.toString());


                if (startPhoneNumber.length() == 1 && dest.length() == 0 && startPhoneNumber.equals("1")) {
                    return "";
                } else if (dest.length() >= 14 && startPhoneNumber.length() == 0) {
                    // We are backspacing, so lets not disturb it
                    return "";
                } else if (dest.length() >= 14 && end - start > dEnd - dStart) {
                    // Trim off extras: a full number keeps the text it has
                    return dest.subSequence(dStart, dEnd);
                } else if (CommonHelpers.unformattedPhoneNumber(dest.toString()).length() > 10 && startPhoneNumber.length() > 10) {
                    // We already have a ten digit or longer number, just add them in and format
                    String workString = source.toString().substring(0, 10);
                    workString = CommonHelpers.unformattedPhoneNumber(workString);
                    workString = CommonHelpers.formattedPhoneNumber(workString);
                    return workString;
                }

                // Null accepts the source text unchanged.
                return null;
            }
        };
        mPhoneNumber.setFilters(FilterArray);
    }

    /**
     * Checks only that each field is non-empty, phone first, and reports just the first failure;
     * with displayError false it returns the result without any message.
     */
    public boolean passesVerification(boolean displayError) {
        TextView firstBadField = null;
        String errorString = null;

        // Validate our fields
        try {
            if (mPhoneNumber.length() < 1) {
                firstBadField = mPhoneNumber;
                if (displayError == true) {
                    errorString = getString(R.string.error_no_phone);
                }
            } else if (mBirthdate.length() < 1) {
                firstBadField = mBirthdate;
                if (displayError == true) {
                    errorString = getString(R.string.error_no_birthdate);
                }
            }
        } catch (Exception ex) {
            // An exception shows this message and returns false even when displayError is false.
            CommonHelpers.showErrorMessage(mSelfPointer, "Unknown error validating fields");
            return false;
        }

        // Update the interface to display the error, if desired
        boolean result = true;
        if (firstBadField != null) {
            result = false;
            if (displayError == true) {
                CommonHelpers.dismissKeyboard(this);
                CommonHelpers.showErrorMessage(this, errorString);
            }
        }

        // all done
        return result;
    }

    /**
     * Empty fields leave the stored values as they are; a filled phone field replaces every stored
     * number with its formatted text.
     */
    protected void storeInformation() {
        if (mPhoneNumber.length() > 0) {
            UserInformation.userInfo().getApiUser().removeAllPhoneNumbers();
            UserInformation.userInfo().getApiUser().addPhoneNumber(mPhoneNumber.getText().toString());
        }
        if (mBirthdate.length() > 0) {
            DateTimeFormatter formatter = DateTimeFormat.mediumDate();
            // Parses with the same medium format that onDateSet and onResume print with, so the
            // text round-trips to a date.
            DateTime date = formatter.parseDateTime(mBirthdate.getText().toString());
            UserInformation.userInfo().getApiUser().setBirthdate(date);
        }
    }
}
