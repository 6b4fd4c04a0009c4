/*
 * Lists nearby search results under one header row; each result row shows the title, subtitle, a
 * profile picture, the rating count and the distance. Results sit one position after their index
 * in the list: getItem, getItemViewType, getItemId and isEnabled all use positionIsSectionHeader
 * to tell the header from the result at position minus 1. Image options are built on the first
 * result row drawn and then reused for every row after it.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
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
import com.seltalia.patientreach.model.SearchResult;

import java.util.List;

public class SearchResultsAdapter extends BaseAdapter {

    /**
     * Id returned for the header; result rows use their position as their id.
     */
    private static final int SECTION_HEADER_ID = -1;
    private static final int SECTION_VIEW_TYPE = 0;
    private static final int SEARCH_RESULT_VIEW_TYPE = 1;

    private DisplayImageOptions displayOptions;
    /**
     * Must be non-null before the list asks for its count, since getCount reads its size.
     */
    private List<SearchResult> searchResults;

    public SearchResultsAdapter(List<SearchResult> searchResults) {
        setSearchResults(searchResults);
    }
    private boolean positionIsSectionHeader(int position) {
        return (position == 0);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !positionIsSectionHeader(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        // One extra row for the header, so an empty result list still shows a blank header.
        return searchResults.size() + 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return (!positionIsSectionHeader(position)) ? searchResults.get(position - 1) : null;
    }

    @Override
    public int getItemViewType(int position) {
        return (positionIsSectionHeader(position)) ? SECTION_VIEW_TYPE : SEARCH_RESULT_VIEW_TYPE;
    }

    @Override
    public long getItemId(int position) {
        // Result ids are the row position, so they change when the results are replaced.
        return (positionIsSectionHeader(position)) ? SECTION_HEADER_ID : position;
    }

    public List<SearchResult> getSearchResults() {
        return searchResults;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each branch reuses convertView as given, since ListView hands back only a row of the
        // same view type.
        if (getItemViewType(position) == SECTION_VIEW_TYPE)
        {
            rowView = (convertView == null) ? inflater.inflate(R.layout.search_results_header, parent, false) : convertView;

            TextView searchResultsHeader = (TextView) rowView.findViewById(R.id.searchResultSectionHeader);

            // The header text appears only when there is at least one result; otherwise the header
            // row stays but shows nothing.
            if ((getSearchResults() != null) && (getSearchResults().size() > 0)) {
                searchResultsHeader.setText("Search Results Near You");
            } else {
                searchResultsHeader.setText("");
            }
        }
        else
        {
            rowView = (convertView == null) ? inflater.inflate(R.layout.search_results_row, parent, false) : convertView;

            SearchResult searchResult = (SearchResult) getItem(position);

            TextView title = (TextView) rowView.findViewById(R.id.title);

            title.setText(searchResult.getTitle());
            title.getLayout();

            TextView subtitle = (TextView) rowView.findViewById(R.id.subtitle);
            subtitle.setText(searchResult.getSubTitle());
            subtitle.getLayout();

            ImageView profileImage = (ImageView)rowView.findViewById(R.id.profileImage);

            // A loading animation is fetched on every result row and started below. Once
            // displayOptions exist, the placeholder they use stays the one from the first result
            // row built.
            AnimationDrawable imageLoading = (AnimationDrawable)PatientReach.getAppContext().getResources().getDrawable(R.drawable.message_loading);

            Drawable placeHolder = imageLoading;

            // Falls back to a still loading image when the animation resource gives null.
            if (placeHolder == null)
                placeHolder = PatientReach.getAppContext().getResources().getDrawable(R.drawable.loader1);

            // Built once and reused; later rows do not change these options.
            if (displayOptions == null) {
                displayOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(placeHolder)
                        .showImageOnFail(placeHolder)
                        .resetViewBeforeLoading(false)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .build();
            }

            if (imageLoading != null)
                imageLoading.start();

            // No image request is made for a null or empty profile address; a reused row then drops
            // the earlier result's picture and any load still pending for it.
            if ((searchResult.getProfileImageURL() != null) && (searchResult.getProfileImageURL().length() > 0))
                ImageLoader.getInstance().displayImage(searchResult.getProfileImageURL(), profileImage, displayOptions, null);
            else {
                ImageLoader.getInstance().cancelDisplayTask(profileImage);
                profileImage.setImageDrawable(null);
            }

            TextView ratingsText = (TextView) rowView.findViewById(R.id.ratingText);
            int numberOfRatings = searchResult.getNumRatings();

            // The rating count shows in brackets after a space: 12 ratings give " (12)".
            ratingsText.setText(" (" + numberOfRatings + ")");

            TextView locationText = (TextView) rowView.findViewById(R.id.location);
            // The distance is printed as returned, followed by " miles ".
            locationText.setText(searchResult.getDistanceFromLocation() + " miles ");
        }

        return rowView;
    }

    /**
     * Keeps the caller's list itself and does not notify, so the caller must call
     * notifyDataSetChanged for the list to redraw.
     */
    public void setSearchResults(List<SearchResult> searchResults) {
        this.searchResults = searchResults;
    }
}
