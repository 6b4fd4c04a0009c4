/*
 * Backs a list of share switches with one row per subscriber from the current user's information.
 * Each row is paired with a flag saying whether that subscriber is shared. setActiveSubscribers
 * rebuilds the pairs from a list of subscriber indexes, getView draws each row and writes switch
 * toggles back into the list, and getActiveSubscribers reads the checked indexes back out. Each
 * toggle also marks the InsuranceCardDetails screen as changed, so setInsuranceCardDetails must be
 * called before any row can be toggled.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.InsuranceCardDetails;
import com.seltalia.patientreach.model.Subscriber;

import java.util.ArrayList;
import java.util.List;

public class InsuranceSubscriberListAdapter extends BaseAdapter {
    private InsuranceCardDetails insuranceCardDetails;
    /**
     * Each pair holds a subscriber and whether its switch is on. Its order follows the user's
     * subscriber order as of the last setActiveSubscribers call.
     */
    private List<Pair<Subscriber, Boolean>> subscribers = new ArrayList<Pair<Subscriber, Boolean>>();

    /**
     * Collects the indexes of subscribers whose flag is true, in list order. Returns an empty list
     * if no switch is on or the list was never filled.
     */
    public List<Integer> getActiveSubscribers() {
        List<Integer> subscriberIndexes = new ArrayList<Integer>();

        for (Pair<Subscriber, Boolean> row : subscribers) {
            if (row.second) {
                subscriberIndexes.add(row.first.getSubscriberIdx());
            }
        }

        return subscriberIndexes;
    }

    @Override
    public int getCount() {
        return subscribers.size();
    }

    @Override
    public Object getItem(int position) {
        return subscribers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The subscriber index doubles as the row id, so ids match the values getActiveSubscribers
        // returns.
        return subscribers.get(position).first.getSubscriberIdx();
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        // Create a new row view
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.insurance_subscriber_row, parent, false);
        }

        final Pair<Subscriber, Boolean> subscriberPair = subscribers.get(position);

        TextView subscriberName = (TextView) rowView.findViewById(R.id.subscriber_name);
        // With a single subscriber the row reads as a sentence ("Share with " plus the practice
        // name). With several, each row shows only its practice name.
        if (subscribers.size() == 1) {  //There is only 1 subscriber
            subscriberName.setText("Share with " + subscriberPair.first.getPracticeName());
        } else {
            subscriberName.setText(subscriberPair.first.getPracticeName());
        }

        SwitchCompat shareSwitch = (SwitchCompat) rowView.findViewById(R.id.share_switch);
        //Don't trigger the selection yet
        shareSwitch.setOnCheckedChangeListener(null);
        // Without clearing the listener first, a recycled row's old listener would fire here,
        // store this value under the old row's position and flag a change.
        shareSwitch.setChecked(subscriberPair.second);
        //The share switch was toggled
        shareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Pair is immutable, so a new pair replaces the old one at the position that was
                // bound when this view was drawn.
                subscribers.set(position, new Pair<Subscriber, Boolean>(subscriberPair.first, checked));
                // insuranceCardDetails stays null until setInsuranceCardDetails is called, so that
                // call has to come before any toggle.
                insuranceCardDetails.setSubscribersChanged(true);
            }
        });

        return rowView;
    }

    /**
     * Rebuilds the rows from all of the user's subscribers, switching on those whose index appears
     * in practiceIds. For example, subscribers 3, 5 and 8 with practiceIds [5] give rows off, on,
     * off. Duplicates in practiceIds have no extra effect, and this method does not call
     * notifyDataSetChanged itself.
     */
    public void setActiveSubscribers(List<Integer> practiceIds) {
        subscribers.clear();

        for (Subscriber subscriber : UserInformation.userInfo().getSubscribers()) {
            if (practiceIds.contains(subscriber.getSubscriberIdx())) {
                subscribers.add(new Pair<Subscriber, Boolean>(subscriber, true));
            } else {
                subscribers.add(new Pair<Subscriber, Boolean>(subscriber, false));
            }
        }
    }

    public void setInsuranceCardDetails(InsuranceCardDetails insuranceCardDetails) {
        this.insuranceCardDetails = insuranceCardDetails;
    }
}
