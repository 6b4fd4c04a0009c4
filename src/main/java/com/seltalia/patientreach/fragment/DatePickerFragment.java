/*
 * Shows a date picker preset from its arguments and passes the picked date to the host activity.
 * Callers give a one-based month, which newInstance stores zero-based for the Android picker and
 * onDateSet turns back to one-based. The listener is looked up in onAttach, so it exists only when
 * the activity implements the interface.
 */
package com.seltalia.patientreach.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import org.joda.time.DateTime;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Receives the month one-based, 1 to 12.
     */
    public interface DatePickerDialogListener {
        public void onDateSet(DatePicker datePicker, int year, int month, int day);
    }

    protected int mYear;
    protected int mMonth;
    protected int mDay;
    protected boolean mAllowPast;

    /**
     * Stays null when the host activity does not implement the listener, and onDateSet then drops
     * the result.
     */
    protected DatePickerDialogListener callbackObject;

    public static String DATEPICKER_MONTH = "DATEPICKER_MONTH";
    public static String DATEPICKER_DAY   = "DATEPICKER_DAY";
    public static String DATEPICKER_YEAR  = "DATEPICKER_YEAR";
    public static String DATEPICKER_ALLOW_PAST = "DATEPICKER_ALLOW_PAST";

    /**
     * Defaults to allowing past dates.
     */
    public static DatePickerFragment newInstance(int year, int month, int day){
        return newInstance(year, month, day, true);
    }

    public static DatePickerFragment newInstance(int year, int month, int day, Boolean allowPast){
        DatePickerFragment f = new DatePickerFragment();

        // Supply the date as arguments; the month is stored zero-based.
        Bundle args = new Bundle(3);
        args.putInt(DATEPICKER_DAY, day);
        // For example, month 3 is stored as 2, the zero-based value the picker expects.
        args.putInt(DATEPICKER_MONTH, month - 1);
        args.putInt(DATEPICKER_YEAR, year);
        // The Boolean is auto-unboxed here, so passing null throws NullPointerException.
        args.putBoolean(DATEPICKER_ALLOW_PAST, allowPast);
        // Fragment arguments survive recreation, so a rebuilt dialog opens on the same date.
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof DatePickerDialogListener){
            callbackObject = (DatePickerDialogListener)activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the supplied date as the default date in the picker
        mDay = getArguments().getInt(DATEPICKER_DAY);
        mMonth = getArguments().getInt(DATEPICKER_MONTH);
        mYear = getArguments().getInt(DATEPICKER_YEAR);
        mAllowPast = getArguments().getBoolean(DATEPICKER_ALLOW_PAST);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
        if (!mAllowPast){
            // The minimum sits one second before now, so today stays selectable and only earlier
            // days are blocked.
            long oneSecondAgo = DateTime.now().getMillis() - 1000l;
            datePickerDialog.getDatePicker().setMinDate(oneSecondAgo);
        }

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Adds one to the month, so picker month 11 reaches the listener as 12.
        if (callbackObject != null) callbackObject.onDateSet(view, year, month + 1, day);
    }
}
