/*
 * Holds the signed-in user's session state in one process-wide instance reached through
 * userInfo(): the API user, the subscriber list, the chosen current subscriber, the mobile users
 * and a card-connect URL. Setters store the references they are given, and lookups match
 * subscribers and mobile users by subscriberIdx. fillSubscriberImage fills an ImageView for a
 * subscriber location with the location photo, a static map built from its coordinates, or a
 * default themed image, in that order of preference. clearApiUserInfo drops the user and
 * subscriber data but keeps the mobile users and the card-connect URL.
 */
package com.seltalia.patientreach.Utils;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seltalia.patientreach.model.APIUser;
import com.seltalia.patientreach.model.Location;
import com.seltalia.patientreach.model.MobileUser;
import com.seltalia.patientreach.model.Subscriber;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserInformation {

	private static UserInformation instance = null;

	/**
	 * Created lazily by getApiUser and set back to null by clearApiUserInfo.
	 */
	private APIUser apiUser;
    private String cardConnectUrl = "";
	/**
	 * Used only as a key: the lookups compare its subscriberIdx against the subscribers list
	 * instead of returning this object.
	 */
	private Subscriber currentSubscriber;

	private List<Subscriber> subscribers = new ArrayList<Subscriber>();
    private List<MobileUser> mobileUsers = new ArrayList<MobileUser>();

    /**
     * After this call subscribers is null, so indexOfCurrentSubscriber and
     * subscriberFromSubscriberIdx, which iterate the list without a null check, need
     * setSubscribers to be called first.
     */
    public void clearApiUserInfo() {
        apiUser = null;
        subscribers = null;
        currentSubscriber = null;
    }

    // Return the color for the current subscriber's theme color.
    // Returns 0 if currentSubscriber = null
    public int currentSubscriberColor() {
        // Color.parseColor throws IllegalArgumentException when the theme colour string cannot be
        // parsed.
        if (currentSubscriber != null)
            return Color.parseColor(currentSubscriber.getThemeColor());
        else
            return 0;
    }

    public void fillSubscriberImage(final Activity activity, final ImageView imageView) {
        // Requires a current subscriber that is present in the subscribers list, because the
        // result is dereferenced on the next line.
        Subscriber subscriber = UserInformation.userInfo().getCurrentSubscriber();
        Location loc = subscriber.getLocationWithIdx(subscriber.getRecommendedLocation());
        fillSubscriberImage(activity, imageView, subscriber, loc);
    }

    public void fillSubscriberImage(final Activity activity, final ImageView imageView, final Subscriber subscriber, final Location loc) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        imageView.setAdjustViewBounds(false);
        // The flat theme-colour background goes in first, so the view shows the theme colour until
        // the image loader replaces it with a photo or map.
        DefaultSubscriberImage.setFlatBackgroundImage(activity, imageView, Color.parseColor(subscriber.getThemeColor()));
        if (loc.getLocationPhoto() != null && loc.getLocationPhoto().length() > 0) {
            ImageLoader.getInstance().displayImage(loc.getLocationPhoto(), imageView, CommonHelpers.displayImageOptions());
            // The photo is sized to the full screen width and half that height, a 2:1 box.
            imageView.getLayoutParams().width = metrics.widthPixels;
            imageView.getLayoutParams().height = metrics.widthPixels/2;
        }
        else {
            // A zero in either coordinate counts as no position and leads to the default image.
            if (loc.getLocLatitude() != 0 && loc.getLocLongitude() != 0) {
                int maxSize = 640; // Max width is 640
                int scaleFactor = 1;
                int width = metrics.widthPixels;
                // Worked examples: width 1080 becomes 540 at scale 2, giving 540x270; width 1440
                // halves to 720, is capped to 640 at scale 2, giving 640x320; width 480 stays 480
                // at scale 1, giving 480x240; a width below 2 becomes 100, giving 100x50.
                if (width > maxSize) {
                    width = width/2;
                    scaleFactor = 2;
                    if (width > maxSize) { // Do it again if it's still too large.
                        width = maxSize;
                    }
                }
                else {
                    if (width < 2) {
                        width = 100;
                    }
                }
                String imageUrl = "https://maps.googleapis.com/maps/api/staticmap?";
                String scale = "&scale=" + scaleFactor;
                String latitude = String.valueOf(loc.getLocLatitude());
                String longitude = String.valueOf(loc.getLocLongitude());
                String imageSize = String.valueOf(width) + "x" + String.valueOf(width/2);
                imageUrl += "center=" + latitude + "," + longitude + "&size=" + imageSize + "&markers=color:blue";
                // Encodes the pipe separators and the bullet label of the marker parameter so they
                // travel safely inside the query string.
                imageUrl += URLEncoder.encode("|label:\u2022|") + latitude + "," + longitude + "&zoom=14" + scale;
                ImageLoader.getInstance().displayImage(imageUrl, imageView, CommonHelpers.displayImageOptions());
            }
            else {
                DefaultSubscriberImage.setDefaultImage(activity, subscriber, imageView, Color.parseColor(subscriber.getThemeColor()));
            }
        }
    }

	/**
	 * Never returns null; callers get an empty APIUser when none has been set.
	 */
	public APIUser getApiUser() {
        if (apiUser == null)
            apiUser = new APIUser();
		return apiUser;

	}
    public String getCardConnectUrl() {
        return cardConnectUrl;
    }

	public Subscriber getCurrentSubscriber() {
		// Returns the list's own object whose subscriberIdx matches, or null when either field is
		// null or nothing matches.
		if (subscribers != null && currentSubscriber != null) {
			for (Subscriber subscriber:subscribers) {
				if (subscriber.getSubscriberIdx() == currentSubscriber.getSubscriberIdx()) {
					return subscriber;
				}
			}
		}
		return null;
	}

	/**
	 * Builds a new list on every call; it is empty when no mobile user has this subscriberIdx.
	 */
	public List<MobileUser> getMobileUsersForSubscriber(int subscriberIdx) {
		List<MobileUser> mobileUserList = new ArrayList<MobileUser>();
		for (MobileUser mobileUser:mobileUsers) {
			if (mobileUser.getSubscriberIdx() == subscriberIdx) {
				mobileUserList.add(mobileUser);
			}
		}
		return mobileUserList;
	}

	public List<Subscriber> getSubscribers() {
		return subscribers;
	}

	/**
	 * Returns the matching subscriber's subscriberIdx rather than its position in the list, or -1
	 * when there is no current subscriber or no match.
	 */
	public int indexOfCurrentSubscriber() {

		if (currentSubscriber != null) {
			for (int i = 0; i < subscribers.size() ; i++) {
				Subscriber subscriber = subscribers.get(i);
				if (subscriber.getSubscriberIdx() == currentSubscriber.getSubscriberIdx()) {
					return subscriber.getSubscriberIdx();
				}
			}
		}
		return -1;
	}

    /**
     * Get the mobile users for this subscriber.
     *
     * @param subscriberIdx int index of subscriber
     * @return List<MobileUser>
     */
    public List<MobileUser> mobileUserListForSubscriber(int subscriberIdx) {

        List<MobileUser> mobileUserList = new ArrayList<MobileUser>();

        for (MobileUser mobileUser : mobileUsers) {
            if (mobileUser.getSubscriberIdx() == subscriberIdx) {
                mobileUserList.add(mobileUser);
            }
        }
        return mobileUserList;
    }

    public void setApiUser(APIUser apiUser) {
        this.apiUser = apiUser;
        // Also sets the analytics user id to the username, or clears it with an empty string when
        // the user is null.
        if(this.apiUser != null)
            FlurryAgent.setUserId(apiUser.getUserName());
        else
            FlurryAgent.setUserId("");
    }

    public void setCardConnectUrl(String url) {
        cardConnectUrl = url;
    }
	public void setCurrentSubscriber(Subscriber currentSubscriber) {
		this.currentSubscriber = currentSubscriber;
	}

	public void setSubscribers(List<Subscriber> subscribers) {
		this.subscribers = subscribers;
	}

    /**
     * @param list List<MobileUser>
     */
    public void setUserMobileUsers(List<MobileUser> list){
        mobileUsers = list;
    }
	/**
	 * Returns the first subscriber whose subscriberIdx matches, or null when none does.
	 */
	public Subscriber subscriberFromSubscriberIdx(int subscriberIdx) {
		Subscriber matchingSubscriber = null;
		for (Subscriber subscriber: subscribers) {
			if (subscriber.getSubscriberIdx() == subscriberIdx) {
				matchingSubscriber = subscriber;
				break;
			}
		}
		return matchingSubscriber;
	}

	/**
	 * Synchronized, so concurrent first calls still create a single shared instance.
	 */
	public static synchronized UserInformation userInfo() {
		if (instance == null) {
			instance = new UserInformation();
		}
		return instance;
	}
}
