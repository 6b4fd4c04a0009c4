/*
 * Turns a list of appointment time slots into a list with an hour header row before each new hour.
 * Items are stored in a map from position to either an Integer hour or the slot itself, and every
 * method decides a row's type by checking for Integer. Header rows show the hour in 12-hour form
 * with AM/PM, and the first header adds the time zone name set through setTimeZoneName. Slot rows
 * show h:mm in the current subscriber's theme colour, with margins that depend on the neighbouring
 * rows.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.model.AppointmentTimeSlot;
import com.seltalia.patientreach.model.Subscriber;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeAdapter extends BaseAdapter {

	public static final int HEADER = 0;
	public static final int TIME = 1;
	
	private final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("h:mm");
	
	/**
	 * Keys are positions 0 to n-1; values are Integer hours for headers and AppointmentTimeSlot
	 * objects for rows.
	 */
	private HashMap<Integer, Object> items = new HashMap<Integer, Object>();
	private String timeZoneName;
	
	public TimeAdapter() {
		
	}
	
	public void setTimeSlots(List<AppointmentTimeSlot> timeSlots) {
		
		// Clearing restarts the positions at 0.
		items.clear();
		
		int index = 0;
		for (AppointmentTimeSlot slot: timeSlots) {
			int hour = slot.getLocalTime().getHourOfDay();
	
			// A header is added only the first time an hour appears anywhere in the map; for
			// example, slots at 9:00, 9:30 and 10:15 give 0=9, 1=slot, 2=slot, 3=10, 4=slot.
			if (!items.containsValue(hour)) {
				items.put(index++, hour);
			}
			
			items.put(index++, slot);
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != HEADER;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, which changes whenever setTimeSlots rebuilds the map.
		return position;
	}

	@Override
	public int getItemViewType(int position) { 
		Object item = getItem(position);
		
		// Only header items are Integers, so this check alone decides the row type.
		if (item instanceof Integer) {
			return HEADER;
		}
		
		return TIME;
	}

	@Override
	public View getView(int position, View reuse, ViewGroup parent) {
		// Placeholder values, replaced in the branch for this row's type.
		DateTime timeSlot = new DateTime();
		int hour = 0;
		int layout;
		int itemViewType;
	
		Object item = getItem(position);
		if (item instanceof Integer) {
			layout = R.layout.hour_header;
			hour = ((Integer)item).intValue();
			itemViewType = HEADER;
		} else {
			AppointmentTimeSlot slot = (AppointmentTimeSlot)item;
			timeSlot = slot.getLocalTime();
			layout = R.layout.time_slot_row;
			itemViewType = TIME;
		}
		
		// With two view types, a recycled view already has the layout for this row's type.
		if (reuse == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			reuse = inflater.inflate(layout, parent, false);
		}

		if (itemViewType == HEADER) {
			String amPm = "AM";
			if (hour >= 12) {
				amPm = "PM";
			}
			// Converts to 12-hour form; for example, 0 becomes 12 AM, 12 becomes 12 PM and 13
			// becomes 1 PM.
			hour = hour%12;
			if (hour == 0) {
				hour = 12;
			}
			String hourString = String.format("%d:00 %s", hour, amPm);
			// If item is in first position, we need to add the timezone to the header row.
			if (position == 0) {
				hourString = hourString + " " + timeZoneName;
			}
			((TextView)reuse.findViewById(R.id.hour_text)).setText(hourString);
		} else {

			String timeString = timeFormatter.print(timeSlot);
			TextView textView = ((TextView)reuse.findViewById(R.id.time_text));
			textView.setText(timeString);

			Subscriber subscriber =
					UserInformation.userInfo().getCurrentSubscriber();
			// Each slot row's text colour comes from the current subscriber's theme colour.
			textView.setTextColor(Color.parseColor(subscriber.getThemeColor()));

			Resources r = reuse.getResources();
			// Converts 10 dp to pixels for the current display.
			int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
			// No top margin directly under a header; position - 1 is never negative here, because
			// position 0 always holds a header.
			int topMargin = (getItemViewType(position-1) == HEADER) ? 0 : margin;
			// The last row gets a bottom margin; a row followed by a header gets none.
			int bottomMargin = (position == getCount() - 1) ? margin : (getItemViewType(position+1) == HEADER) ? 0 : margin;

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)textView.getLayoutParams();
			params.setMargins(0, topMargin, 0, bottomMargin);
			textView.setLayoutParams(params);
		}

		return reuse;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public void setTimeZoneName(String timeZoneName) {
		this.timeZoneName = timeZoneName;
	}
}
