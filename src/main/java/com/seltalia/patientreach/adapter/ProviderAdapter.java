/*
 * Lists providers for online scheduling under a header row and a fixed "no preference" row;
 * provider rows from position 2 on show the name and a loaded photo. getItemViewType maps each
 * position to a row kind, and getItem, getItemId and getView all use it to find the provider at
 * position minus 2. setProviders swaps in a new list and refreshes the view.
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
import com.seltalia.patientreach.model.OnlineSchedulingProvider;

import java.util.ArrayList;
import java.util.List;

public class ProviderAdapter extends BaseAdapter{

	/**
	 * Row kinds by position: 0 is the header, 1 is no preference, 2 and up are providers.
	 */
	public static final int HEADER = 0;
	public static final int NO_PREFERENCE = 1;
	public static final int PROVIDER = 2;

	protected List<OnlineSchedulingProvider> providers = new ArrayList<OnlineSchedulingProvider>();
    private DisplayImageOptions displayOptions;

    public ProviderAdapter() {
		super();

        // One default picture is shown while a photo loads, after a failed load and for an empty
        // address.
        Drawable placeHolderDrawable = PatientReach.getAppContext().getResources().getDrawable(R.drawable.default_provider);

        displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(placeHolderDrawable)
                .showImageOnFail(placeHolderDrawable)
				.showImageForEmptyUri(placeHolderDrawable)
				.resetViewBeforeLoading(false)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

	}

	/**
	 * Refreshes only when a different list object is passed; changing the same list in place and
	 * passing it again does not notify.
	 */
	public void setProviders(List<OnlineSchedulingProvider> providers) {

		if (this.providers != providers) {
			this.providers = providers;
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		// Two fixed rows plus the providers; with no providers, the header and no-preference rows
		// still show.
		return providers.size() + 2;	
    }
	
	@Override
    public int getViewTypeCount()
    {
            return 3;
    }
    
	@Override
    public int getItemViewType(int position)
    {
		int viewType;

		if (position == 0)
			viewType = HEADER;
		else if (position == 1)
			viewType = NO_PREFERENCE;
		else
			viewType = PROVIDER;

		return viewType;
    }

	@Override
	public Object getItem(int position) {

		Object object = null;

		int itemViewType = getItemViewType(position);

		if ((itemViewType != HEADER) && (itemViewType != NO_PREFERENCE))
		{
			object = providers.get(position-2);
		}
			
		return object;
	}

	@Override
	public long getItemId(int position) {
		
		// The header and no-preference rows both get id -1; provider rows use the provider's own
		// id.
		long id = -1;
		
		int itemViewType = getItemViewType(position);

		if ((itemViewType != HEADER) && (itemViewType != NO_PREFERENCE))
		{
			id = providers.get(position-2).getId();
		}

		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		int itemViewType = getItemViewType(position);
		
	   if(row == null) 
       {
	       LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       
	       if (itemViewType == HEADER)
		   {
		       row = inflater.inflate(R.layout.provider_header, parent, false);
		   }
		   else
		   {
		       // Provider and no-preference rows share one layout.
		       row = inflater.inflate(R.layout.provider_row, parent, false);
		   }
       }
			
	   if (itemViewType == PROVIDER) {

			OnlineSchedulingProvider provider = providers.get(position-2);
			TextView text = (TextView) row.findViewById(R.id.provider_text);
			text.setText(provider.getName());

			ImageView imageView = (ImageView) row.findViewById(R.id.provider_image);
            ImageLoader.getInstance().displayImage(provider.getImage(), imageView, displayOptions, null);

	   }
	   else if (itemViewType == NO_PREFERENCE)
	   {
		   TextView text = (TextView) row.findViewById(R.id.provider_text);
		   text.setText(row.getResources().getString(R.string.no_provider_preference));
		   ImageView imageView = (ImageView) row.findViewById(R.id.provider_image);
           // An empty address makes the loader show the default provider picture set for empty
           // URIs, replacing any photo left in a recycled row.
           ImageLoader.getInstance().displayImage("", imageView, displayOptions, null);
	   }

		return row;
	}

}
