/*
 * Lets a signed-in user pick which subscriber (practice) to open, and on each resume makes sure
 * the device holds a push-messaging registration ID tied to the current app version. onResume
 * first runs the Play Services check, which reads the stored ID through getRegistrationID and, if
 * none remains, resets the retry counter and starts registerInBackground. That task registers with
 * GoogleCloudMessaging, sends the ID to PatientReachAPI, and only on server success stores it with
 * the version code. All GCM state lives in the default SharedPreferences under the key constants
 * below, shared by these methods. loadDetails then builds the subscriber list and opens
 * PracticeHome directly when exactly one subscriber remains.
 */
package com.seltalia.patientreach.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.SubscriberListAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.Subscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PracticeSelection extends BaseActivity {
	/**
	 * Holds the ID from the last lookup or registration; it is written on the UI thread and from
	 * the AsyncTask worker, and set to empty when the server rejects it.
	 */
	private String GCMRegistrationID;
	private Context context;
	/**
	 * Created when the activity is constructed, so its runnables run on the main thread even when
	 * posted from doInBackground; each delayed retry therefore starts its new AsyncTask from the
	 * main thread.
	 */
	private Handler registrationHandler = new Handler();
	
	// Sender ID
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	// Constants
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 100;
	/**
	 * The retry check passes while the stored count is below 5, so counts 0 to 4 each schedule one
	 * retry, giving at most five retries after the first failure.
	 */
	private static final int REGISTRATION_RETRIES_MAX = 5;
	
	// Preference keys for GCM data
	private static final String PLAY_SERVICES_PROMPT_KEY = "playServicesPrompt";
	/**
	 * Kept in preferences rather than a field so the count carries across the separate AsyncTask
	 * instances each retry creates.
	 */
	private static final String REGISTRATION_RETRIES_KEY = "retries";
	/**
	 * Written together with GCM_REGISTRATION_KEY by storeRegistrationID; a mismatch with the
	 * running versionCode makes getRegistrationID discard the saved ID.
	 */
	public static final String APP_VERSION_KEY = "appVersion";
	public static final String GCM_REGISTRATION_KEY = "gcmRegistration";
	
	/**
	 * Returns the installed versionCode; a missing own package becomes an unchecked exception
	 * rather than a fallback value, so callers never receive a sentinel.
	 */
	private int getAppVersion() {
	    try {
	        PackageInfo packageInfo = getPackageManager()
	                .getPackageInfo(getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Same store that promptForPlayServices and promptedForPlayServices open directly, so the
	 * prompt flag and the GCM keys share one preference file.
	 */
	private SharedPreferences getGCMPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	private String getRegistrationID() {
		String registrationID = "";
		
		final SharedPreferences prefs = getGCMPreferences();
		// Integer.MIN_VALUE as the default means a fresh install with nothing stored always counts
		// as a version mismatch.
		int registeredVersion = prefs.getInt(APP_VERSION_KEY, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion();
	    
	    // Example: ID saved under versionCode 12 while the app is now at 13, so the saved ID is
	    // unregistered on the server, both keys are removed and an empty string is returned so a
	    // new registration starts.
	    if (currentVersion != registeredVersion) {
	    	// If there is no registration ID for the current version, return an empty string so we can start fresh.
	    	registrationID = prefs.getString(GCM_REGISTRATION_KEY, "");
	    	
	    	// Go ahead, and remove the reg from the server just to be safe
	    	if (!registrationID.isEmpty()) {
	    		int userID = UserInformation.userInfo().getApiUser().getApiUserIdx();
	    		// The local record is removed right after this call without waiting for the
	    		// callback, so a server failure only builds the error report and never restores
	    		// the old ID.
	    		PatientReachAPI.getInstance().unregisterToken(userID, registrationID, new Callback<Void>() {
					
					@Override
					public void success(Void arg0, Response arg1) {
					}
					
					@Override
					public void failure(final RetrofitError error) {
						// Double-brace HashMap subclass: the username entry is added only when one
						// is set, and the error text only when an error object is present.
						Map<String, String> errorParams = new HashMap<String, String>() {
					        {
					        	if (UserInformation.userInfo().getApiUser().getUserName() != null)
						            put("username", UserInformation.userInfo().getApiUser().getUserName());
					            if (error != null)
					                put("error", error.getLocalizedMessage());
					        }
					    };
					    FlurryAgent.logEvent(CommonHelpers.kFlurryGCMUnregisterTokenFailure, errorParams);
					}
				});
	    		
	    		
	    		// Now remove our local record
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.remove(GCM_REGISTRATION_KEY);
		        editor.remove(APP_VERSION_KEY);
		        editor.apply();
	    	}
	    	
	    	// Reset whether or not an old ID was found, so a version change always yields an empty
	    	// result.
	    	registrationID = "";
	    } else {
	    	// Go get the registration ID
	    	registrationID = prefs.getString(GCM_REGISTRATION_KEY, "");
	    }
		
		return registrationID;
	}
	
	/**
	 * Adds one to the stored retry count; with no stored value it starts from 0, so the first call
	 * writes 1.
	 */
	private void incrementRetries() {
		SharedPreferences prefs = getGCMPreferences();
		int retries = prefs.getInt(REGISTRATION_RETRIES_KEY, 0);
		retries++;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(REGISTRATION_RETRIES_KEY, retries);
		prefsEditor.apply();
	}
	
	/*
	 * Initializes the Google Cloud Messaging service by making sure that the correct version
	 * is available, then generating the registration ID if necessary, and registering it with the
	 * PatientReach server.
	 */
	@SuppressLint("NewApi")
	private void initializeGoogleCloudMessaging() {
		// Entered when Play Services work now or when the user was already prompted; in the second
		// case the inner check fails and nothing runs, so the dialog is not shown again while the
		// flag stays set.
		if (playServicesAvailable() || promptedForPlayServices()) {
			// We have a compatible version, so do our work
			if (playServicesAvailable()) {
				GCMRegistrationID = getRegistrationID();
		    	
		    	// Registration runs only when no ID survives getRegistrationID, and the counter is
		    	// zeroed first so a new round gets the full five retries.
		    	if (GCMRegistrationID.isEmpty()) {
		    		resetRetries();
		    		registerInBackground();
		    	}
			}
		} else {
			// They're trying to launch, show them a user-recoverable prompt to download the newest version
			promptForPlayServices();
		}
	}
	
	/**
	 * Checks to make sure the device is Google Play-capable
	 * @return whether or not Play Services are up to date enough to work
	 */
	private boolean playServicesAvailable() {
		// Any code other than SUCCESS, whether recoverable or not, counts as unavailable.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Display a user-recoverable prompt when the Google Play Services version on the phone isn't compatible
	 */
	private void promptForPlayServices() {
		// One last check to make sure that we actually need to prompt the user
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			// Only recoverable codes set the flag and show the dialog; for other codes nothing is
			// stored, so this method runs again on the next resume.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preferences.edit();
	            // The flag is written before the dialog appears, so dismissing the dialog still
	            // counts as having been prompted.
	            editor.putBoolean(PLAY_SERVICES_PROMPT_KEY, true);
	            editor.apply();
				
				Dialog googleError = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);
				googleError.show();
			}
		}
	}
	
	private boolean promptedForPlayServices() {
		boolean shownPrompt = false;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		shownPrompt = preferences.getBoolean(PLAY_SERVICES_PROMPT_KEY, false);
		
		return shownPrompt;
	}
	
	/**
	 * Each call builds a new one-shot AsyncTask; a failed register call schedules another call of
	 * this method 15 seconds later through registrationHandler, bounded by the stored retry count.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(PatientReach.getAppContext());
					// Blocking network call, which is why it runs in doInBackground.
					GCMRegistrationID = gcm.register(GCM_SENDER_ID);
				} catch (Exception e) {
					// Oops. Trying to register failed... Wait 15 seconds, then try registering again, up to 5 times.
					int numRetries = getGCMPreferences().getInt(REGISTRATION_RETRIES_KEY, 0);
					// The counter is incremented after scheduling; once it reaches
					// REGISTRATION_RETRIES_MAX no retry is posted and GCMRegistrationID keeps
					// whatever it already held.
					if (numRetries < REGISTRATION_RETRIES_MAX) {
						registrationHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								registerInBackground();
							}
						}, 15000);
						incrementRetries();
					}
					
					// A retry, or failure will return here
					return null;
				}
				
				// We have a registrationID; kept here so a later registration cannot change what is stored
				final String registeredID = GCMRegistrationID;
				int userID = UserInformation.userInfo().getApiUser().getApiUserIdx();
				// The ID is persisted only in the success callback, so a rejection leaves nothing
				// stored and the next resume starts a full registration again.
				PatientReachAPI.getInstance().registerToken(userID, registeredID, new Callback<Void>() {
					
					@Override
					public void success(Void arg0, Response arg1) {
						storeRegistrationID(registeredID);
					}
					
					@Override
					public void failure(final RetrofitError error) {
						Map<String, String> errorParams = new HashMap<String, String>() {
					        {
					        	if (UserInformation.userInfo().getApiUser().getUserName() != null)
						            put("username", UserInformation.userInfo().getApiUser().getUserName());
					            if (error != null)
					                put("error", error.getLocalizedMessage());
					        }
					    };
					    FlurryAgent.logEvent(CommonHelpers.kFlurryGCMRegisterTokenFailure, errorParams);
						
						// Failed for some reason
						GCMRegistrationID = "";
					}
				});
				
				return null;
			}
		}.execute();
	}
	
	private void resetRetries() {
		SharedPreferences prefs = getGCMPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(REGISTRATION_RETRIES_KEY, 0);
		editor.apply();
	}
	
	/**
	 * The version code is saved with the ID so getRegistrationID can detect an app update later.
	 */
	private void storeRegistrationID(String registrationID) {
		final SharedPreferences prefs = getGCMPreferences();
	    int appVersion = getAppVersion();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(GCM_REGISTRATION_KEY, registrationID);
	    editor.putInt(APP_VERSION_KEY, appVersion);
	    editor.apply();
	}
	/**
	 * Runs on every resume and after login. Subscribers whose subscriberIdx, as a string, is in
	 * the user's preferred set are dropped from the shown list; e.g. subscribers 7 and 9 with
	 * preferred set {"9"} leave only 7, which then opens PracticeHome directly.
	 */
	protected void loadDetails() {	
		String username;
		ListView subscribersList = (ListView) findViewById(android.R.id.list);
		
		List<Subscriber> currentSubscribers = UserInformation.userInfo().getSubscribers();
		List<Subscriber> subscribersToShow = new ArrayList<Subscriber>(currentSubscribers);
		
		// Check for the list of preferred subscribers
		username = CommonHelpers.getSavedUsername();
		SharedPreferences preferences = CommonHelpers.getSharedPrefs();
		// Null means no set exists for this user yet, which is handled apart from an empty set.
		Set<String> preferredSubscribers = CommonHelpers.getPreferredProviders(preferences, username);
		if (preferredSubscribers != null) {
			// See if we have any subscribers who are preferred
			List<Subscriber> added = new ArrayList<Subscriber>();
			for (Subscriber s: subscribersToShow) {
				String subIdx = String.valueOf(s.getSubscriberIdx());
				if (preferredSubscribers.contains(subIdx))
					added.add(s);
			}
			
			// Now remove the preferred subscribers from the list to show
			subscribersToShow.removeAll(added);
		} else {
			// The user hasn't chosen any preferred providers. Set up an empty list in the prefs.
			SharedPreferences.Editor prefsEditor = preferences.edit();
			// Key is provPrefPrefix plus the saved username; commit writes synchronously, unlike
			// the apply calls used for GCM data.
			prefsEditor.putStringSet(CommonHelpers.provPrefPrefix + username, new HashSet<String>());
			prefsEditor.commit();
		}

		TextView noSubscribersMessage = (TextView) findViewById(R.id.no_subscribers);
		
		// Exactly one remaining subscriber skips the list: it becomes the current subscriber and
		// PracticeHome starts at once.
		if (subscribersToShow.size() == 1) {
			// Only one subscriber, go directly to their home page
			Subscriber subscriber = subscribersToShow.get(0);
			UserInformation.userInfo().setCurrentSubscriber(subscriber);
			Intent practiceHome = new Intent(context, PracticeHome.class);
			startActivity(practiceHome);
		} else {
			// Deal with the possibility that no subscribers are associated with this user.
			if (subscribersToShow.size() == 0) {
				// With zero left the adapter is still set with the empty list; only the visibility
				// of the list and the message differs.
				subscribersList.setVisibility(View.INVISIBLE);
				noSubscribersMessage.setVisibility(View.VISIBLE);
			} else {
				subscribersList.setVisibility(View.VISIBLE);
				noSubscribersMessage.setVisibility(View.INVISIBLE);
			}
			
			subscribersList.setAdapter(new SubscriberListAdapter(this, 0, subscribersToShow, subscribersList));
			subscribersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// Takes the Subscriber from the adapter at the clicked position and follows
					// the same selection path as the single-subscriber case.
					Subscriber selectedSubscriber = (Subscriber) parent.getItemAtPosition(position);
					UserInformation.userInfo().setCurrentSubscriber(selectedSubscriber);
					Intent practiceHome = new Intent(context, PracticeHome.class);
					startActivity(practiceHome);
				}
			});
		}
	}
	@Override
	public void onBackPressed() {
		// Back moves the whole task to the background instead of finishing this activity.
		moveTaskToBack(true);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.practice_selection);
		
		// Kept for the Intent constructors in loadDetails and its anonymous click listener, where
		// this would refer to the listener.
		context = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onLoginComplete(boolean successFlag, RetrofitError er, String errorString) {
		// Delegates to the two-argument overload with false, then rebuilds the list; the error
		// arguments are not used here.
		onLoginComplete(successFlag, false);	
		loadDetails();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        case R.id.logout:
	        	CommonHelpers.logout(this, true);
	            return true;
	        case R.id.preferences:
	        	startActivity(new Intent(this, Account.class));
	        	return true;
	        default:
	            // Unknown items return false so they are left to other handlers.
	            return false;
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		// Needs to setup the Google Cloud Messaging service before anything else in order to
		// handle the case where this is the first time the defaults will be needed
		initializeGoogleCloudMessaging();
		
		loadDetails();
	}
	
	@Override
    protected void setupActionBar() {
        super.setupActionBar();
        
        android.support.v7.app.ActionBar mActionBar = getSupportActionBar();
        
        // All action-bar styling is skipped when the activity has no support action bar.
        if(mActionBar != null) {
            int mActiveTabColor = this.getResources().getColor(R.color.primary_material_dark);
                
            mActionBar.setBackgroundDrawable(new ColorDrawable(mActiveTabColor));
            mActionBar.setTitle(this.getResources().getString(R.string.practice_selection_title));
            mActionBar.setIcon(android.R.color.transparent);
        }
    }
}
