/*
 * Backs a list whose position 0 is a fixed header and whose position p greater than 0 shows
 * appointmentTypes element p - 1. Two view types keep header rows and type rows from being
 * recycled into each other. setAppointmentTypes swaps in a new list and notifies observers only
 * when the list object changes.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentType;

import java.util.ArrayList;
import java.util.List;

/*
 * Lists online scheduling appointment types
 * below a single header row.
 */

public class AppointmentTypeAdapter extends BaseAdapter {
	
	public static final int HEADER = 0;
	
	public static final int TYPE = 1;

	protected List<OnlineSchedulingAppointmentType> appointmentTypes;
	
	public AppointmentTypeAdapter() {
		
		appointmentTypes = new ArrayList<OnlineSchedulingAppointmentType>();
		
	}

	@Override
	public int getCount() {
		// The extra 1 is the header row, so an empty list still yields a count of 1.
		return appointmentTypes.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		
		// The header returns null; for example, position 3 returns appointmentTypes element 2.
		return (getItemViewType(position) == HEADER ? null : appointmentTypes.get(position - 1));
		
	}

	@Override
	public long getItemId(int position) {
		return position;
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
	public int getItemViewType(int position) {
		
		return (position == 0 ? HEADER : TYPE);
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A recycled view arrives only for the same view type, so the layout chosen here stays
			// correct when the row is reused.
			convertView = (getItemViewType(position) == HEADER ? inflater.inflate(R.layout.type_header, parent, false) : inflater.inflate(R.layout.type_row, parent, false));

		}
		
		if (getItemViewType(position) != HEADER) {
			
			OnlineSchedulingAppointmentType type = appointmentTypes.get(position - 1);
			
			TextView typeText = (TextView)convertView.findViewById(R.id.type_text);
			typeText.setText(type.getName());
			
		}
		
		return convertView;

	}
	
	@Override
	public int getViewTypeCount() {
		
		return 2;

	}
	
	public void setAppointmentTypes(List<OnlineSchedulingAppointmentType> types) {
		
		// The check compares references, so passing the same list object after changing its
		// contents does not notify.
		if (appointmentTypes != types) {
			appointmentTypes = types;
			notifyDataSetChanged();
		}
		
	}
	
}
