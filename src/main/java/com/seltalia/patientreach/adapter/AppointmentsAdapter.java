/*
 * Lays out appointments in up to two sections, future then past, each introduced by a disabled
 * header row, and binds rows showing provider, date, patient and confirmation status. Private
 * helpers translate list positions into header checks and list indexes, and every adapter method
 * goes through them, so they must agree with getCount. The two lists come from the constructor or
 * the setters. The setters do not notify, so callers must call notifyDataSetChanged after changing
 * a list.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.model.Appointment;

import java.util.List;

public class AppointmentsAdapter extends BaseAdapter {

    /**
     * Both lists must be non-null because size() is read on every layout call; an empty list
     * removes that section together with its header.
     */
    private List<Appointment> futureAppointments;
    private List<Appointment> pastAppointments;
    private String providerName;

    private static final int SECTION_VIEW_TYPE = 0;
    private static final int APPOINTMENT_VIEW_TYPE = 1;

    /**
     * Header ids are -1 for the future header and -2 for the past header; appointment rows use
     * getApptIdx.
     */
    private static final int FUTURE_APPOINTMENT_ITEM_ID = -1;
    private static final int PAST_APPOINTMENT_ITEM_ID = -2;

    public AppointmentsAdapter(List<Appointment> pastAppointments, List<Appointment> futureAppointments, String providerName) {
        super();
        this.providerName = providerName;
        setPastAppointments(pastAppointments);
        setFutureAppointments(futureAppointments);
    }

    /**
     * Future rows start right after the header at 0, so position 1 is index 0.
     */
    private int indexForFutureAppointmentPosition(int position) {
        return position - 1;
    }

    /**
     * With futures present, past rows follow both headers and all futures. For example, with 2
     * futures the positions are 0 header, 1 and 2 futures, 3 header, so position 4 is index 4 - 2
     * - 2 = 0. Without futures the past header is at position 0 and position 1 is index 0.
     */
    private int indexForPastAppointmentPosition(int position) {
        int index;
        if (futureAppointments.size() == 0) {
            index = position - 1;
        } else {
            index = position - 2 - futureAppointments.size();
        }
        return index;
    }

    /**
     * True for positions 0 through the future count, which includes the future header at 0;
     * getItem checks for headers first, so at that point only future rows reach this branch.
     */
    private boolean positionIsInFutureAppointments(int position) {
        return (futureAppointments.size() != 0 && position <= futureAppointments.size()) ? true : false;
    }

    /**
     * Position 0 is always a header, and so is position futures + 1 when there are futures; with
     * no futures only position 0 is a header.
     */
    private boolean positionIsSectionHeader(int position) {
        return (position == 0 || (futureAppointments.size() != 0 && position == futureAppointments.size() + 1)) ? true : false;
    }

    /**
     * Returning false makes the list ask isEnabled for each row, which is how the header rows
     * become unclickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // Each non-empty section adds its rows plus one header; for example, 2 future and 3 past
        // give 3 + 4 = 7, and two empty lists give 0.
        int count = 0;
        if (futureAppointments.size() > 0) {
            count += futureAppointments.size() + 1;
        }
        if (pastAppointments.size() > 0) {
            count += pastAppointments.size() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        if (positionIsSectionHeader(position)) {
            return null;
        } else if (positionIsInFutureAppointments(position)) {
            return futureAppointments.get(indexForFutureAppointmentPosition(position));
        } else {
            return pastAppointments.get(indexForPastAppointmentPosition(position));
        }
    }

    @Override
    public long getItemId(int position) {
        if (positionIsSectionHeader(position)) {
            // Without futures, position 0 is the past header, so it gets the past id.
            if (position == 0 && futureAppointments.size() != 0) {
                return FUTURE_APPOINTMENT_ITEM_ID;
            }
            return PAST_APPOINTMENT_ITEM_ID;
        } else {
            // getItem returns an Appointment for every non-header position, so this cast holds.
            return ((Appointment)getItem(position)).getApptIdx();
        }
    }

    @Override
    public boolean hasStableIds() {
        // Appointment ids and the negative section header ids stay unique
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return positionIsSectionHeader(position) ? SECTION_VIEW_TYPE : APPOINTMENT_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return !positionIsSectionHeader(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getItemViewType(position) == SECTION_VIEW_TYPE) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.appointments_section_header, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.section_header);
            // With futures, this is true at position 0 and gives the future title; the header at
            // futures + 1, or at 0 when there are no futures, gets the past title.
            title.setText(positionIsInFutureAppointments(position) ?
                    parent.getContext().getResources().getString(R.string.future_appointments_section) :
                    parent.getContext().getResources().getString(R.string.past_appointments_section));
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.appointments_row, parent, false);
            }

            Appointment appt = (Appointment)getItem(position);
            TextView location = (TextView) convertView.findViewById(R.id.location_name);
            // Every row shows the single provider name given to the constructor.
            location.setText(providerName);
            TextView aptDate = (TextView) convertView.findViewById(R.id.date);
            aptDate.setText(appt.getAppointmentDateString());
            TextView patient = (TextView) convertView.findViewById(R.id.patient);
            patient.setText(appt.getFirstName()+" "+appt.getLastName());

            TextView confirmed = (TextView) convertView.findViewById(R.id.confirmed);
            ImageView confirmedImage = (ImageView) convertView.findViewById(R.id.confirmation_badge);
            // The badge and label appear only for confirmable appointments; otherwise both are
            // INVISIBLE, which keeps their space in the row.
            if (appt.canBeConfirmed()) {
                confirmed.setVisibility(View.VISIBLE);
                confirmedImage.setVisibility(View.VISIBLE);
                Boolean confirmedValue = appt.isConfirmed();
                String status;
                int color;
                String imageName;
                // The icon size comes from the dimension resource, rounded to whole pixels, and is
                // used for both width and height.
                int iconSize = Math.round(parent.getContext().getResources().getDimension(R.dimen.smaller_icon_size));
                if (confirmedValue) {
                    status = parent.getContext().getResources().getString(R.string.confirmed);
                    color = parent.getContext().getResources().getColor(R.color.confirmed_appointment_text);
                    imageName = "Checkmark.svg";
                } else {
                    status = parent.getContext().getResources().getString(R.string.unconfirmed);
                    color = parent.getContext().getResources().getColor(R.color.unconfirmed_appointment_text);
                    imageName = "Unconfirmed.svg";
                }
                // The image name and the color follow the confirmed state, and the same color is
                // applied to the label text.
                CommonHelpers.loadSVGImage(confirmedImage, imageName, iconSize, iconSize, color);
                confirmed.setText(status);
                confirmed.setTextColor(color);
            } else {
                confirmed.setVisibility(View.INVISIBLE);
                confirmedImage.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * The constructor calls this before setFutureAppointments; both lists must be set before
     * getCount runs because it reads both.
     */
    public void setPastAppointments(List<Appointment> appointments) {
        pastAppointments = appointments;
    }

    public void setFutureAppointments(List<Appointment> appointments) {

        futureAppointments = appointments;
    }


}
