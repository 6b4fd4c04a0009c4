/*
 * Binds Subscriber practices to list rows, each showing a theme-coloured bar, an image, the
 * practice name, the city and a notification bubble. A row's tag holds the subscriber index, so a
 * recycled row showing the same subscriber keeps its image instead of reloading it. A popup on the
 * hide icon removes the practice from the adapter, saves a hidden flag for the current user and
 * animates the remaining rows into their new places. animateRemoval works in two phases that share
 * mItemIdTopMap: it records row tops before removal, then reads them in a one-time pre-draw pass.
 */
package com.seltalia.patientreach.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.UpdateSubscriberNotification;
import com.seltalia.patientreach.model.Location;
import com.seltalia.patientreach.model.Subscriber;

import java.util.HashMap;
import java.util.List;

public class SubscriberListAdapter extends ArrayAdapter {

	Context context;
	Activity activity;
	ListView listView;
	/**
	 * Duration of each slide animation in milliseconds.
	 */
	final private int ANIMATION_DURATION = 250;
	/**
	 * Maps an item id (subscriber index) to the row's top in pixels; it is filled before removal,
	 * then read and cleared in the pre-draw pass.
	 */
	HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();

    private List<Subscriber> subscriberList ;


	public SubscriberListAdapter(Context context,
                                 int textViewResourceId,
                                 List<Subscriber> subscribers,
                                 ListView listView) {

		super( context, textViewResourceId, subscribers  );
		this.context = context;
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity)context;
		// ArrayAdapter keeps and modifies the list it was given, so getItemId reads the same list
		// that remove() changes.
		subscriberList = subscribers;
		this.listView = listView;

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final Subscriber subscriber  = (Subscriber)getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.subscriber_list_item, parent , false);
		}
		Integer previousSubscriberIdx = (Integer)convertView.getTag();
		// True for a freshly inflated row (no tag) or when the recycled row last showed a
		// different subscriber.
		boolean subscriberChanged = !(previousSubscriberIdx != null && previousSubscriberIdx == subscriber.getSubscriberIdx());

        final View rowView = convertView;

		int notifyBubbleDisplayValue = View.INVISIBLE;

		View notifyBubble = convertView.findViewById(R.id.practice_selection_notify_bubble);
		// The bubble is hidden on every bind; the notification task started below decides its
		// final state.
		notifyBubble.setVisibility(notifyBubbleDisplayValue);

		// init image
		ImageView imageViewSubscriber = (ImageView)convertView.findViewById(R.id.imageViewSubscriber);
		// The placeholder is set only when the subscriber changed, so rebinding the same
		// subscriber keeps the loaded image without flashing.
		if (subscriberChanged)
			imageViewSubscriber.setImageResource(R.drawable.placeholder);

		FrameLayout subscriberListItem = (FrameLayout) convertView
				.findViewById(R.id.frameLayoutSubscriberListItem);
		// Color.parseColor throws IllegalArgumentException if the theme colour string is not in a
		// format it accepts.
		int barColor = Color.parseColor(subscriber.getThemeColor());
		subscriberListItem.setBackgroundColor(barColor);
		subscriberListItem.setAlpha(0.88f);

		Location recommendedLocation = subscriber.getLocationWithIdx(subscriber.getRecommendedLocation());

		TextView textView = (TextView) convertView.findViewById(R.id.textViewSubscriberName);
		textView.setText(subscriber.getPracticeName());

		textView = (TextView) convertView.findViewById(R.id.textViewSubscriberCity);
		textView.setText(recommendedLocation.getLocCity());

		if (subscriberChanged)
			UserInformation.userInfo().fillSubscriberImage( activity, imageViewSubscriber, subscriber, subscriber.getLocationWithIdx( subscriber.getRecommendedLocation()));

		// Starts a background task with the row, the bar colour and the subscriber index; the task
		// runs after getView returns.
		updateNotification(convertView, barColor, subscriber.getSubscriberIdx());

		ImageView hidePracticeIcon = (ImageView)convertView.findViewById(R.id.hide_practice_icon);
		// A new listener is set on every bind, so it captures this row's subscriber and view.
		hidePracticeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(context, v);
				popupMenu.inflate(R.menu.hide_practice_menu);
				popupMenu.show();
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Starts the removal animation, then saves the hidden flag under the saved
						// username; returning false leaves the menu click unhandled by this
						// listener.
						animateRemoval(listView, rowView);
						CommonHelpers.setDisplayPractice(CommonHelpers.getSavedUsername(), String.valueOf(subscriber.getSubscriberIdx()), true);
						return false;
					}
				});
			}
		});
		// Read back as previousSubscriberIdx the next time this view is recycled.
		convertView.setTag(subscriber.getSubscriberIdx());
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// Ids come from subscriber indexes, which keeps them stable while rows are removed.
		Subscriber item = subscriberList.get(position);
		return item.getSubscriberIdx();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	private void updateNotification(View rowView, int barColor, int subscriberIdx){
		Object[] params = {rowView, barColor, subscriberIdx};
		new UpdateSubscriberNotification().execute(params);
	}

	private void animateRemoval(final ListView listview, View viewToRemove) {
		int firstVisiblePosition = listview.getFirstVisiblePosition();
		// Phase one: for each visible row except the one being removed, records its top, keyed by
		// the id at firstVisiblePosition + child index.
		for (int i = 0; i < listview.getChildCount(); i++) {
			View child = listview.getChildAt(i);
			if (child != viewToRemove) {
				int position = firstVisiblePosition + i;
				long itemId = getItemId(position);
				mItemIdTopMap.put(itemId, child.getTop());
			}
		}
		// Delete the item from the adapter
		int position = listview.getPositionForView(viewToRemove);
		Object item = getItem(position);
		remove(item);
		// The list is disabled only when rows remain; the end action added below calls
		// setEnabled(true).
		if (getCount() != 0) {
			listView.setEnabled(false);
		}

		final ViewTreeObserver observer = listview.getViewTreeObserver();
		// Pre-draw runs after the list has laid out its new rows but before they are drawn, so the
		// new tops are known; the listener removes itself, so it runs once.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				observer.removeOnPreDrawListener(this);
				boolean firstAnimation = true;
				int firstVisiblePosition = listview.getFirstVisiblePosition();
				for (int i = 0; i < listview.getChildCount(); i++) {
					final View child = listview.getChildAt(i);
					int position = firstVisiblePosition + i;
					long itemId = getItemId(position);
					Integer startTop = mItemIdTopMap.get(itemId);
					int top = child.getTop();
					if (startTop != null) {
						// A moved row is shifted back to its old spot and slid to zero; for
						// example, startTop 300 and top 200 give a translation of 100, which
						// animates to 0.
						if (startTop != top) {
							int delta = startTop - top;
							child.setTranslationY(delta);
							child.animate().setDuration(ANIMATION_DURATION).translationY(0);
							// Only the first animated row gets the end action that re-enables the
							// list.
							if (firstAnimation) {
								child.animate().withEndAction(new Runnable() {
									public void run() {
										listView.setEnabled(true);
									}
								});
								firstAnimation = false;
							}
						}
					} else {
						// Animate new views along with the others. The catch is that they did not
						// exist in the start state, so we must calculate their starting position based on
						// neighboring views.
						int childHeight = child.getHeight() + listView.getDividerHeight();
						// A row that was not visible before starts one row height plus divider
						// below its new top, or above it when it is the first child.
						startTop = top + (i > 0 ? childHeight : -childHeight);
						int delta = startTop - top;
						child.setTranslationY(delta);
						child.animate().setDuration(ANIMATION_DURATION).translationY(0);
						if (firstAnimation) {
							child.animate().withEndAction(new Runnable() {
								public void run() {
									listView.setEnabled(true);
								}
							});
							firstAnimation = false;
						}
					}
				}
				// Clearing the map ensures the next removal starts with no old tops.
				mItemIdTopMap.clear();
				return true;
			}
		});
		listView.setEnabled(true);
	}
}
