/*
 * Lets the user pick an appointment date and time for the type, provider and location chosen
 * earlier in the shared RequestWorkflow. On creation it asks the API for time slots one month at a
 * time, from the current month through five more, and keeps only months that return slots as
 * spinner entries. Selecting a month clears the per-day state, takes that month's slots from the
 * cache, groups them by day and rebuilds the horizontal day bar. Tapping a day lists its slots,
 * and tapping a slot stores it in the workflow and opens the summary screen. If no month has
 * slots, a dialog offers a fallback request or a restart.
 */
package com.seltalia.patientreach.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.RequestWorkflow.AppointmentStage;
import com.seltalia.patientreach.RequestWorkflow.Identifiable;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflow;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflowDelegate;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.MonthAdapter;
import com.seltalia.patientreach.adapter.TimeAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.AppointmentTimeSlot;
import com.seltalia.patientreach.model.MobileUser;
import com.seltalia.patientreach.model.OnlineSchedulingLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.MonthDay;
import org.joda.time.YearMonth;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChooseTime extends BaseActivity implements
        AdapterView.OnItemSelectedListener,
        RequestWorkflowDelegate,
        Callback<List<AppointmentTimeSlot>> {

    private LinearLayout dayContainer;
    private HorizontalScrollView dayScroller;
    private Spinner monthSpinner;
    private View noTimes;
    private int subscriberIdx;
    private TimeAdapter timeAdapter;
    private ListView timeList;
    private TextView unavailableMonthText;
    private RetrofitError error = null;
    private View currentDay = null;
    private String timeZoneDisplayName;
    private String timeZoneName;
    /**
     * Slot lists keyed by month, filled in success(), so a month picked again from the spinner is
     * served without a network call.
     */
    private HashMap<YearMonth, List<AppointmentTimeSlot>> timeSlotCache =
            new HashMap<YearMonth, List<AppointmentTimeSlot>>();

    /**
     * The six months queried during the first pass, in order, and monthsToCollectIndex points at
     * the one currently being fetched.
     */
    ArrayList<YearMonth> monthsToCollect = new ArrayList<YearMonth>();
    private int monthsToCollectIndex = 0;

    /**
     * Only the months that returned at least one slot, in collection order; this is what the
     * spinner shows and monthIndex indexes into.
     */
    ArrayList<YearMonth> months = new ArrayList<YearMonth>();
    private int monthIndex = -1;

    /**
     * True only during the first sequential pass over monthsToCollect; it decides whether a
     * month's slots are merely counted or actually grouped and shown.
     */
    private boolean collectingAllMonths = true;

    private String typeCode = null;
    private Integer providerIdx = null;
    private Integer locationIdx = null;

    /**
     * Slots of the selected month bucketed by calendar day; after grouping every day of that month
     * has a key, empty days mapping to an empty list.
     */
    private HashMap<MonthDay, List<AppointmentTimeSlot>> availableTimes =
            new HashMap<MonthDay, List<AppointmentTimeSlot>>();
    
    /**
     * Slot count per day of month for the selected month, rebuilt in groupTimes and cleared on
     * each month change.
     */
    private SparseIntArray timeCounts = new SparseIntArray();


    /**
     * Shared sink for cached and fetched slots. During collection a non-empty month is appended to
     * months and the next month is requested, chaining the six fetches one after another; after
     * the last one the spinner is filled and selection reset to the first month. Outside
     * collection, or once an error is recorded, the slots are grouped and the views rebuilt after
     * the progress dialog closes.
     */
    private void didReceiveTimeSlotsForMonth(List<AppointmentTimeSlot> timeSlots) {
        if (timeSlots.size() > 0) {
            if (collectingAllMonths) {
                // Add the month we just collected to the array so it can be displayed.
                months.add(monthsToCollect.get(monthsToCollectIndex));
                // Keeps monthIndex on the last entry of months while collecting; it starts at -1
                // so the first found month gives 0.
                monthIndex++;
            } else {
                processTimeSlots(timeSlots);
            }
        }
        
        if (collectingAllMonths && error == null) {
            if (monthsToCollectIndex < monthsToCollect.size() - 1) {
                monthsToCollectIndex++;
                getTimeSlotsForMonth(monthsToCollect.get(monthsToCollectIndex));
            } else {
                // Collection is finished here, so later calls through selectMonthIndex take the
                // grouping branch.
                collectingAllMonths = false;
                monthsToCollectIndex = 0;
                monthIndex = 0;
                MonthAdapter monthAdapter = (MonthAdapter) monthSpinner.getAdapter();
                monthAdapter.setMonths(months);
                monthAdapter.notifyDataSetChanged();
                // The spinner reports the selection through onItemSelected, which loads the first
                // month's slots and rebuilds the day bar.
                monthSpinner.setSelection(0);
                
                // No month in the six returned a slot, so instead of an empty screen the user is
                // offered the fallback choices once the progress dialog is gone.
                if (months.size() == 0) {
                    CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            promptForFallback();
                        }
                    });
                    
                }
            }
        } else {
            CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    refreshViews();
                }
            });
        }
    }

    /**
     * A day of 0 means no date has slots; it swaps the list for the no-times panel and shows the
     * full month name, for example "March".
     */
    private void displayTimesForDate(final int day) {
        YearMonth currentMonth = months.get(monthIndex);
        
        if (day != 0) {
            timeList.setVisibility(View.VISIBLE);
            noTimes.setVisibility(View.INVISIBLE);
            // The key carries only month and day, so lookups depend on availableTimes holding a
            // single month at a time.
            MonthDay currentDay = new MonthDay(currentMonth.getMonthOfYear(), day);
            List<AppointmentTimeSlot> timeSlots = availableTimes.get(currentDay);
            timeAdapter.setTimeSlots(timeSlots);
            timeAdapter.setTimeZoneName(timeZoneDisplayName);
            timeAdapter.notifyDataSetChanged();
            timeList.setSelection(0);
        } else {
            timeList.setVisibility(View.INVISIBLE);
            noTimes.setVisibility(View.VISIBLE);
            
            unavailableMonthText.setText(currentMonth.toString("MMMM"));
        }
    }

    /**
     * A cached month is handed straight to didReceiveTimeSlotsForMonth; otherwise the request is
     * sent with this activity as the Retrofit callback, so the reply arrives in success or
     * failure. Only the month number is sent, not the year.
     */
    private void getTimeSlotsForMonth(YearMonth month) {
        if (timeSlotCache.containsKey(month)) {
            didReceiveTimeSlotsForMonth(timeSlotCache.get(month));
        } else {
            PatientReachAPI patientReachAPI = PatientReachAPI.getInstance();
            patientReachAPI.appointmentTimeSlots(
                    subscriberIdx,
                    typeCode,
                    providerIdx,
                    locationIdx,
                    month.getMonthOfYear(),
                    this);
        }
    }

    /**
     * Buckets slots of the selected month by day, adds an empty bucket for every remaining day,
     * then sorts each bucket and records its size in timeCounts. For example, a 30-day month with
     * slots only on the 3rd and 5th ends with 30 keys, 28 of them holding empty lists.
     */
    private void groupTimes(List<AppointmentTimeSlot> times) {
        YearMonth currentMonth = months.get(monthIndex);

        for (AppointmentTimeSlot time : times) {
            // Slots whose local time falls in another month are skipped, so one response cannot
            // put days from two months into availableTimes.
            if (time.getLocalTime().getMonthOfYear() == currentMonth.getMonthOfYear()) {
                MonthDay timeDay = new MonthDay(
                        time.getLocalTime().getMonthOfYear(),
                        time.getLocalTime().getDayOfMonth()
                );

                List<AppointmentTimeSlot> timeSlots;
                if (availableTimes.containsKey(timeDay)) {
                    timeSlots = availableTimes.get(timeDay);
                } else {
                    timeSlots = new ArrayList<AppointmentTimeSlot>();
                    availableTimes.put(timeDay, timeSlots);
                }

                timeSlots.add(time);
            }
        }

        DateTime firstDayOfMonth = new DateTime(
                currentMonth.getYear(),
                currentMonth.getMonthOfYear(),
                1,
                0,
                0
        );
        // The real length of this month, so February 2024 gives 29 and the loop below visits days
        // 1 to 29.
        int lastDayOfMonth = firstDayOfMonth.dayOfMonth().getMaximumValue();

        for (int i = 0; i < lastDayOfMonth; ++i) {
            DateTime dateTime = firstDayOfMonth.plusDays(i);
            MonthDay day = new MonthDay(
                    dateTime.getMonthOfYear(),
                    dateTime.getDayOfMonth()
            );
            
            if (!availableTimes.containsKey(day)) {
                availableTimes.put(day, new ArrayList<AppointmentTimeSlot>());
            }
        }

        // Sorting uses the slots' own ordering, so each day's list is shown in that order by
        // TimeAdapter.
        for (MonthDay day : availableTimes.keySet()) {
            List<AppointmentTimeSlot> timesForDay = availableTimes.get(day);
            Collections.sort(timesForDay);
            timeCounts.put(day.getDayOfMonth(), timesForDay.size());
        }
    }

    /**
     * Placeholder inflated into the day bar to mark a gap between non-consecutive days.
     */
    private View newDashView() {
        LayoutInflater inflater = (LayoutInflater)
                dayContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.collapsed_weekday, dayContainer, false);
    }

    /**
     * Builds one day cell showing the short weekday name and the day number. A tap on a cell that
     * is not already current colours it with the subscriber's theme colour and shows its times;
     * didSelectDate runs before currentDay is replaced so the previous cell is reset to black
     * first.
     */
    private View newDayView(final LocalDate day) {
        LayoutInflater inflater = (LayoutInflater)
                dayContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View entry = inflater.inflate(R.layout.weekday, dayContainer, false);
        
        final TextView nameText, numeralText;
        
        nameText = (TextView) entry.findViewById(R.id.name);
        nameText.setText(day.dayOfWeek().getAsShortText());

        numeralText = (TextView) entry.findViewById(R.id.numeral);
        numeralText.setText(String.format("%d", day.getDayOfMonth()));
        
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentDay != view) {
                    UserInformation userInfo = UserInformation.userInfo();
                    int color = Color.parseColor(userInfo.getCurrentSubscriber().getThemeColor());

                    nameText.setTextColor(color);
                    numeralText.setTextColor(color);
                    
                    didSelectDate(day.getDayOfMonth());
                    currentDay = view;
                }
            }
        });
        
        return entry;
    }

    /**
     * The time zone is applied before grouping so each slot already carries it when its local time
     * is read.
     */
    private void processTimeSlots(List<AppointmentTimeSlot> timeSlots) {
        setTimeZone(timeSlots);
        groupTimes(timeSlots);
    }

    /**
     * Non-cancelable dialog, so the user must choose between requesting an appointment without a
     * time and going back. On the first pass the neutral button restarts: with several patients it
     * returns to ChoosePatient, otherwise it starts a new workflow for the only user and waits for
     * didReceiveNextStageTypeToPick.
     */
    private void promptForFallback() {
        AlertDialog.Builder alert = new AlertDialog.Builder(ChooseTime.this);
        alert.setCancelable(false);
        alert.setTitle(getString(R.string.no_times_available));
        alert.setMessage(getString(R.string.appointment_fallback_blurb));
        alert.setPositiveButton(getString(R.string.continue_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ChooseTime.this, RequestAppointment.class);
                startActivity(intent);
            }
        });
        alert.setNeutralButton(
                RequestWorkflow.getInstance().isFirstPass() ?
                        getString(R.string.start_over) :
                        getString(R.string.go_back),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (RequestWorkflow.getInstance().isFirstPass()) {
                            UserInformation userInfo = UserInformation.userInfo();
                            int subscriberIdx = userInfo.getCurrentSubscriber().getSubscriberIdx();
                            List<MobileUser> users =
                                    userInfo.getMobileUsersForSubscriber(subscriberIdx);
                            if (users.size() > 1) {
                                Intent intent = new Intent(ChooseTime.this, ChoosePatient.class);
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                CommonHelpers.showProgress(
                                        ChooseTime.this,
                                        getString(R.string.getting_appointment_info));
                                RequestWorkflow requestWorkflow =
                                        RequestWorkflow.newWorkflowForMobileUser(
                                                userInfo.getCurrentSubscriber().getSubscriberIdx(),
                                                users.get(0).getUserIdx());
                                // Registers this activity so the restarted workflow's next stage
                                // or error is reported here.
                                requestWorkflow.setDelegate(ChooseTime.this);
                                requestWorkflow.startWorkflow();
                            }
                        } else {
                            onBackPressed();
                        }
                    }
                });
        alert.create().show();
    }

    /**
     * Looks for any day with slots; if one exists it re-clicks currentDay, the cell setupDates
     * marked, otherwise it shows the no-times panel. The day bar is then scrolled back to its
     * start.
     */
    private void selectFirstAvailableDate() {
        MonthDay firstAvailableDate = null;

        for (MonthDay day : availableTimes.keySet()) {
            if (availableTimes.get(day).size() > 0) {
                firstAvailableDate = day;
                break;
            }
        }

        if (firstAvailableDate != null) {
            currentDay.performClick();
        } else {
            displayTimesForDate(0);
        }


        dayScroller.scrollTo(0, 0);
    }

    /**
     * The spinner is enabled only when there is more than one month to choose from; the day bar is
     * rebuilt before a date is selected because selection relies on currentDay set by setupDates.
     */
    private void refreshViews() {
        if (months.size() > 1) {
            monthSpinner.setEnabled(true);
        } else {
            monthSpinner.setEnabled(false);
        }
        timeList.setEnabled(true);

        setupDates();
        
        selectFirstAvailableDate();
    }

    /**
     * Disables input and shows progress while a month loads; both per-day maps are cleared first
     * so slots from the previous month cannot remain.
     */
    private void selectMonthIndex(int position) {
        monthSpinner.setEnabled(false);
        timeList.setEnabled(false);
        
        CommonHelpers.showProgress(this, getString(R.string.getting_appointment_info));
        availableTimes.clear();
        timeCounts.clear();
        
        monthIndex = position;
        YearMonth month = months.get(monthIndex);
        getTimeSlotsForMonth(month);
    }
    
    /**
     * Uses the location's zone ID, and if Joda rejects it falls back to the first slot's own zone,
     * or null when there are no slots. The display name is the zone's short name at the first
     * slot's instant, so it reflects daylight saving at that moment. Every slot then receives the
     * chosen zone.
     */
    private void setTimeZone(List<AppointmentTimeSlot> timeSlots) {
        DateTimeZone timeZone;
        
        try {
            timeZone = DateTimeZone.forID(timeZoneName);
        } catch (IllegalArgumentException e) {
            if (timeSlots.size() > 0) {
                AppointmentTimeSlot timeSlot = timeSlots.get(0);
                timeZone = timeSlot.getTime().getZone();
            } else {
                timeZone = null;
            }
        }

        if (timeSlots.size() > 0) {
            AppointmentTimeSlot timeSlot = timeSlots.get(0);
            DateTime dateTime = timeSlot.getTime();
            if (timeZone != null) {
                timeZoneDisplayName = timeZone.getShortName(dateTime.getMillis());
            }
        }

        for (AppointmentTimeSlot timeSlot : timeSlots) {
            timeSlot.setTimeZone(timeZone);
        }
    }
    
    /**
     * Rebuilds the day bar from the selected month: days are sorted, days without slots are
     * skipped, and a dash is inserted whenever two shown days are not consecutive, so days 3, 4
     * and 7 give 3, 4, dash, 7. The first shown day is highlighted and selected.
     */
    private void setupDates() {
        dayContainer.removeAllViews();
       
        YearMonth currentMonth = months.get(monthIndex);
        
        Set<MonthDay> keySet = availableTimes.keySet();
        List<MonthDay> days = new ArrayList<MonthDay>(keySet);
        
        Collections.sort(days);
        
        MonthDay previousDay = null;

        boolean foundDay = false;
        
        for (MonthDay day : days) {
            List<AppointmentTimeSlot> dayAppointments = availableTimes.get(day);
            if (dayAppointments.size() == 0) {
                continue;
            }

            foundDay = true;

            if (previousDay != null) {
                if (previousDay.getDayOfMonth() + 1 != day.getDayOfMonth()) {
                    View dashView = newDashView();
                    dayContainer.addView(dashView);
                }
            }
            LocalDate date = new LocalDate(
                    currentMonth.getYear(), 
                    day.getMonthOfYear(), 
                    day.getDayOfMonth());
            View dayView = newDayView(date);
            dayContainer.addView(dayView);

            // if this is the date first selected
            if (previousDay == null) {

                // manually perform the selection of the date in the date bar
                final TextView nameText, numeralText;

                // These lookups search the whole activity layout, which returns the first views
                // with these ids.
                nameText = (TextView) findViewById(R.id.name);
                numeralText = (TextView) findViewById(R.id.numeral);

                int color = Color.parseColor(
                        UserInformation.userInfo().getCurrentSubscriber().getThemeColor());

                nameText.setTextColor(color);
                numeralText.setTextColor(color);

                didSelectDate(day.getDayOfMonth());
                currentDay = dayView;
            }
            
            previousDay = day;
        }

        // With no day shown, an invisible dash is still added so the bar is not left with no child
        // views.
        if (!foundDay) {
            final View dashView = newDashView();
            dashView.setVisibility(View.INVISIBLE);
            dayContainer.addView(dashView);
        }
    }
    
    // RequestWorkflow Delegate 

    @Override
    public void didReceiveNextStageTypeToPick(final AppointmentStage.StageType stageType) {
        // Opens the activity for the restarted workflow's next stage once progress is dismissed,
        // clearing activities above it and finishing this one.
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = RequestWorkflow.getInstance().intentForStageType(
                        ChooseTime.this, stageType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ChooseTime.this.finish();
            }
        });
    }

    /**
     * Resets the previously current cell to black, then shows the given day's slots; callers
     * update currentDay afterwards.
     */
    public void didSelectDate(int day) {
        if (currentDay != null) {
            TextView nameText = (TextView) currentDay.findViewById(R.id.name);
            TextView numeralText = (TextView) currentDay.findViewById(R.id.numeral);

            nameText.setTextColor(Color.parseColor("#000000"));
            numeralText.setTextColor(Color.parseColor("#000000"));
        }

        displayTimesForDate(day);
    }

    // Spinner Callback

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        selectMonthIndex(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // intentionally blank
    }

    //----------------------------------------------------------------------------------------------
    // Workflow Delegate Callbacks
    //----------------------------------------------------------------------------------------------

    @Override
    public void workflowFailedWithError(RetrofitError retrofitError) {
        // Recording the error also stops any further month collection in
        // didReceiveTimeSlotsForMonth.
        error = retrofitError;

        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String errorMessage = PatientReachAPI.getInstance().userReadableErrorMessage(
                    error,
                    ChooseTime.this
                );
                CommonHelpers.showErrorMessage(ChooseTime.this, errorMessage);
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    // Activity Life Cycle
    //----------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Rolls back the workflow's last stage choice before leaving so the previous screen sees
        // the earlier state.
        RequestWorkflow.getInstance().undoLastChoiceIfNeeded();
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_time);

        monthSpinner = (Spinner) findViewById(R.id.month_spinner);
        monthSpinner.setOnItemSelectedListener(this);
        MonthAdapter monthSpinnerAdapter = new MonthAdapter();
        
        YearMonth month = new YearMonth();

        // Queues the current month and the five that follow, six in all.
        for (int i = 0; i < 6; ++i) {
            monthsToCollect.add(month.plusMonths(i));
        }
        monthSpinner.setAdapter(monthSpinnerAdapter);
        // Kept disabled until refreshViews knows how many months have slots.
        monthSpinner.setEnabled(false);

        subscriberIdx = UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx();

        RequestWorkflow workflow = RequestWorkflow.getInstance();
        Identifiable appointmentType = workflow.getIdentifiableForStageType(AppointmentStage.StageType.TYPE);
        typeCode = (String) appointmentType.getIdentifier().getPrimitiveIdentifier();

        // A provider may not have been chosen, in which case providerIdx stays null in the
        // request; type and location are read without such a check.
        Identifiable provider = workflow.getIdentifiableForStageType(AppointmentStage.StageType.PROVIDER);
        if (provider != null) {
            providerIdx = (Integer) provider.getIdentifier().getPrimitiveIdentifier();
        }

        Identifiable location = workflow.getIdentifiableForStageType(AppointmentStage.StageType.LOCATION);
        locationIdx = (Integer) location.getIdentifier().getPrimitiveIdentifier();

        // The location identifiable is cast to its model class to read the zone ID used later by
        // setTimeZone.
        OnlineSchedulingLocation schedulingLocation = (OnlineSchedulingLocation) location;
        timeZoneName = schedulingLocation.getTimezone();

        timeList = (ListView) findViewById(R.id.time_list);
        timeAdapter = new TimeAdapter();
        timeList.setAdapter(timeAdapter);
        timeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, 
                    View view, 
                    int position, 
                    long id) {
                
                // The tapped slot becomes the workflow's choice and the summary screen replaces
                // this one.
                AppointmentTimeSlot timeSlot = (AppointmentTimeSlot) timeAdapter.getItem(position);
                RequestWorkflow workflow = RequestWorkflow.getInstance();
                workflow.setTimeSlot(timeSlot);

                Intent intent = new Intent(ChooseTime.this, AppointmentSummary.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        noTimes = findViewById(R.id.no_times);
        unavailableMonthText = (TextView) findViewById(R.id.unavailable_month);
        
        dayScroller = (HorizontalScrollView) findViewById(R.id.day_scroller);
        dayContainer = (LinearLayout) findViewById(R.id.day_container);
        
        // Starts the chained first pass with the first queued month; the progress dialog stays up
        // until the pass ends or fails.
        CommonHelpers.showProgress(this, getString(R.string.getting_appointment_info));
        getTimeSlotsForMonth(monthsToCollect.get(0));
    }

    //----------------------------------------------------------------------------------------------
    // Callback Callbacks
    //----------------------------------------------------------------------------------------------

    @Override
    public void success(List<AppointmentTimeSlot> timeSlots, Response response) {
        // The result is cached under the month at monthsToCollectIndex, the index the collection
        // pass advances.
        YearMonth yearMonth = monthsToCollect.get(monthsToCollectIndex);
        timeSlotCache.put(yearMonth, timeSlots);
        didReceiveTimeSlotsForMonth(timeSlots);
    }

    @Override
    public void failure(final RetrofitError retrofitError) {
        // A failure ends the collection pass, so no further months are requested.
        if (collectingAllMonths) {
            collectingAllMonths = false;
        }
        error = retrofitError;
        
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                monthSpinner.setEnabled(false);
                timeList.setEnabled(false);
                
                CommonHelpers.showErrorMessage(ChooseTime.this,
                        getString(R.string.appointment_error));
            }
        });
    }
}
