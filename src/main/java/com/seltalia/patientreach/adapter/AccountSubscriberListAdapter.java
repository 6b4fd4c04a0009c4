/*
 * Turns a list of subscribers into account rows that show each practice's name and city in the
 * practice's theme color, with a switch per row for hiding that practice. getView binds the data
 * and reads the saved preferred-provider set for the current username to set the switch. The
 * switch listener writes the user's choice back through CommonHelpers.setDisplayPractice.
 */
package com.seltalia.patientreach.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.model.Location;
import com.seltalia.patientreach.model.Subscriber;

import java.util.List;
import java.util.Set;

public class AccountSubscriberListAdapter extends BaseAdapter
{
	Activity activity;
	
	/**
	 * The list given to the constructor is used as is; positions map directly onto it, and the
	 * item id is the position.
	 */
	private List<Subscriber> subscriberList;
	
	public AccountSubscriberListAdapter(Activity activity, List<Subscriber> subscriberList)
	{
		this.activity = activity;
		this.subscriberList = subscriberList;
		
		
	}
	
	@Override
	public int getCount()
	{
		return subscriberList.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return subscriberList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final Subscriber subscriber = (Subscriber)getItem(position);
		// A row is inflated only when no recycled view is supplied; a recycled row is rebound by
		// the code below.
		if(convertView==null)
		{
			convertView = inflater.inflate(R.layout.account_subscriber_list_item, parent,false);
		}
		
	
		// The city comes from the location that matches the subscriber's recommended location
		// index.
		Location location = subscriber.getLocationWithIdx(subscriber.getRecommendedLocation());
		
		
		TextView tName = (TextView)convertView.findViewById(R.id.accountTextViewSubscriberName);
		
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
		// theme color must be in a form it accepts, such as #RRGGBB.
		int themeColor = Color.parseColor(subscriber.getThemeColor());
		tName.setTextColor(themeColor);
		
		tName.setText(subscriber.getPracticeName());
		
		TextView tCity = (TextView)convertView.findViewById(R.id.accountTextViewSubscriberCity);
		
		tCity.setText(location.getLocCity());
		tCity.setTextColor(themeColor);

        Switch hideSwitch = (Switch) convertView.findViewById(R.id.hideSwitch);

        final String username = CommonHelpers.getSavedUsername();
        SharedPreferences sharedPrefs = CommonHelpers.getSharedPrefs();

        Set<String> savedSubscriberList = CommonHelpers.getPreferredProviders(sharedPrefs, username);

        // A reused row still carries the listener of the subscriber it showed before; it is
        // removed so restoring this subscriber's state does not write to that one.
        hideSwitch.setOnCheckedChangeListener(null);

        // Checked means hidden: the switch is on when the subscriber index, as a string, is
        // missing from the saved set. When no set is saved, the switch keeps whatever state the
        // view already had.
        if (savedSubscriberList != null) {

            if (!savedSubscriberList.contains(String.valueOf(subscriber.getSubscriberIdx()))) {
                hideSwitch.setChecked(true);
            }
            else {
                hideSwitch.setChecked(false);
            }
        }

        // The state is restored before this listener is attached, so restoring it does not call
        // setDisplayPractice for any subscriber; a user toggle stores the inverse, true (display)
        // when the switch is turned off.
        hideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                CommonHelpers.setDisplayPractice(username, String.valueOf(subscriber.getSubscriberIdx()), !isChecked);
            }
        });

        return convertView;
	}

}
