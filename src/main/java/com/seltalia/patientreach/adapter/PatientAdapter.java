/*
 * Shows a header row followed by one row per patient, so each patient row sits one position after
 * its index in the list: position 3 shows the user at index 2. Position 0 is the header in every
 * method, and it cannot be tapped.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.model.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class PatientAdapter extends BaseAdapter{

	protected List<MobileUser> mobileUsers = new ArrayList<MobileUser>();

	public static final int HEADER = 0;
	public static final int PATIENT = 1;
	
	public PatientAdapter(List<MobileUser> mobileUsers) {
		super();
		this.mobileUsers = mobileUsers;
	}

	@Override
	public int getCount() {
		// One more row than there are patients, for the header; an empty list still shows the
		// header.
		return mobileUsers.size() + 1;
    }

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}
	
	@Override
    public int getViewTypeCount()
    {
            return 2;
    }
    
	@Override
    public int getItemViewType(int position)
    {
            return position == 0 ? HEADER : PATIENT;
    }

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : mobileUsers.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		// The header's id is -1; patient rows use the user's index number as their id.
		return position == 0 ? -1 : mobileUsers.get(position-1).getUserIdx();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		
	   // ListView recycles rows only within a view type, so a reused row already has the right
	   // layout for its position.
	   if(row == null) 
       {
	       LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       
	       if (position == 0)
		   {
		       row = inflater.inflate(R.layout.patient_header, parent, false);
		   }
		   else
		   {
		       row = inflater.inflate(R.layout.patient_row, parent, false);
		   }
       }
			
	   // The header layout needs no data; only patient rows get a name set.
	   if (position != 0) { 

			MobileUser patient = mobileUsers.get(position-1);
			TextView text = (TextView) row.findViewById(R.id.patient_text);
			text.setText(patient.getFullName());
	   }

		return row;
	}

}
