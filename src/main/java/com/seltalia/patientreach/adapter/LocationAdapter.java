/*
 * Feeds a list with a fixed header row at position 0, followed by one row per online scheduling
 * location. Every location lookup is shifted by one to skip the header. Each location row shows
 * the location's name, combined address lines and city/state. Its image reference, the row's image
 * view and shared display options are passed to displayImage. setLocations swaps the backing list and
 * refreshes the view only when a different list object is supplied.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.model.OnlineSchedulingLocation;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends BaseAdapter {
    /**
     * These row kinds come from getItemViewType. Their values must stay below getViewTypeCount
     * (2), because the list uses them as indexes when it recycles views.
     */
    public static final int HEADER = 0;
    public static final int LOCATION = 1;

    //The list of all locations
    protected List<OnlineSchedulingLocation> locations;

    //Display options that show the default image 
    private DisplayImageOptions displayOptions;

    public LocationAdapter() {
        locations = new ArrayList<OnlineSchedulingLocation>();

        // One default drawable is loaded from the app context once, in the constructor, and is
        // passed to three of the builder calls below.
        Drawable defaultDrawable = PatientReach.getAppContext().getResources().getDrawable(R.drawable.default_location);

        //Setting up so images are retrieved from cache and saved to a file.
        //Images should be resized to what we are ending up showing
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultDrawable)
                .showImageOnFail(defaultDrawable)
                .showImageForEmptyUri(defaultDrawable)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();    }

    @Override
    public int getCount() {
        // The count includes one extra row for the header, so an empty locations list still gives
        // a count of 1.
        return locations.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The header has no backing item, so it returns null. From here on, position 1 maps to
        // locations index 0.
        if (getItemViewType(position) == HEADER) {
            return null;
        }

        return locations.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == HEADER) {
            // -1 marks the header. Location rows use the location's own id.
            return -1;
        }

        return locations.get(position - 1).getId();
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
        // Only position 0 is a header; every other position is a location row.
        if (position == 0) {
            return HEADER;
        }

        return LOCATION;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Create a new row view
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout inflated depends on the row type. Recycled views arrive with the matching
            // type because getViewTypeCount reports two types.
            if (getItemViewType(position) == HEADER) {
                rowView = inflater.inflate(R.layout.location_header, parent, false);
            } else {
                rowView = inflater.inflate(R.layout.location_row, parent, false);
            }
        }

        // Header rows keep their inflated content unchanged. Only location rows are filled in,
        // using position - 1 to skip the header.
        if (getItemViewType(position) != HEADER) {
            OnlineSchedulingLocation location = locations.get(position - 1);

            //First line
            ((TextView) rowView.findViewById(R.id.location_text)).setText(location.getName());

            //Second line
            ((TextView) rowView.findViewById(R.id.address1_text)).setText(location.getCombinedAddressLines());

            //Third line
            ((TextView) rowView.findViewById(R.id.address2_text)).setText(location.getCityState());

            //Image
            ImageView imageView = (ImageView) rowView.findViewById(R.id.location_image);
            // This runs on every bind, recycled view or not, and passes the current location's
            // image with the shared displayOptions and no listener.
            ImageLoader.getInstance().displayImage(location.getImage(), imageView, displayOptions, null);
        }

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds exist: HEADER and LOCATION.
        return 2;
    }

    /**
     * Replaces the shown locations and refreshes the list if they changed.
     *
     * @param locations
     */
    public void setLocations(List<OnlineSchedulingLocation> locations) {
        // The check compares references. Passing the same list object again after changing its
        // contents does not trigger a refresh.
        if (this.locations != locations) {
            this.locations = locations;
            this.notifyDataSetChanged();
        }
    }
}
