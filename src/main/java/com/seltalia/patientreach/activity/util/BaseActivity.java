/*
 * Base for the app's screens that guards entry with a saved pattern passcode and logs in again
 * with stored credentials. When a screen resumes after the app was in the background,
 * askForPasscode launches LockPatternActivity to compare the saved pattern, or calls tryLogin at
 * once when none is saved. onActivityResult then saves, clears or checks the pattern, and then
 * calls a PasscodeDelegate or logs in. tryLogin passes this activity to LoginController as the
 * LoginCompleteDelegate, and the onLoginComplete callbacks close the progress dialog, restore the
 * subscriber or offer retry and logout. Each screen also gets the subscriber's theme colour on its
 * action bar.
 */
package com.seltalia.patientreach.activity.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.seltalia.Controllers.LoginCompleteDelegate;
import com.seltalia.Controllers.LoginController;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.AutoLoginActivity;
import com.seltalia.patientreach.activity.RegistrationVerification;
import com.seltalia.patientreach.model.Subscriber;

import org.joda.time.DateTime;

import retrofit.RetrofitError;

public abstract class BaseActivity extends AppCompatActivity
		implements LoginCompleteDelegate
{
	private static final int REQ_CREATE_PATTERN = 1;
	private static final int REQ_ENTER_PATTERN = 2;
	/**
	 * Context for the passcode dialogs and the lock screen, kept so the one-argument
	 * askForPasscode and the result dialogs reuse the last one given.
	 */
	private Context passcodeContext = null;
	/**
	 * True from choosing to remove the passcode until the confirming lock screen returns; it
	 * changes what a correct or cancelled entry does.
	 */
	private Boolean mRemovingPasscode = false;
	private PasscodeDelegate passcodeDelegate = null;

    /**
     * Static, so it names the last BaseActivity to reach onResume across all screens.
     */
    private static Activity topActivity = null;

    //Used to make sure the user is still logged into the right subscriber after login completes.
	private int mCurrentSubscriberIdx;

	//Time the last passcode entry ended; a passcode request within 3 seconds of it is ignored.
	private DateTime mPasscodeEndedTimestamp = null;

    public static Activity getTopActivity(){
        return topActivity;
    }

	/**
	 * Empty by default; setupActionBar uses the result as the action bar title.
	 */
	protected String actionBarTitle()
	{
		return "";
	}

	protected void askForPasscode(final String username)
	{
		// Passes a null delegate, so a correct entry leads to tryLogin unless a removal is in
		// progress.
		askForPasscode(username,passcodeContext, null);
	}

	protected void askForPasscode(final String username, Context context, PasscodeDelegate delegate)
	{
		String passcode = CommonHelpers.loadSavedPasscode(username);
		if (passcode != null)
		{
			if (context == null)
			{
				context = this;
			}

			//Ignore duplicate passcode requests that take place within 3 seconds of
			//onActivityResult finishing.
			if (mPasscodeEndedTimestamp != null &&
					mPasscodeEndedTimestamp.withDurationAdded(3000L, 1).isAfterNow())
			{
				// withDurationAdded(3000L, 1) adds 3000 ms once, so if an entry ended at 12:00:00
				// and this runs at 12:00:01, the request is dropped; clearing the stamp lets the
				// next request through.
				mPasscodeEndedTimestamp = null;
				return;
			}

			this.passcodeDelegate = delegate;
			this.passcodeContext = context;


			((PatientReach) getApplication()).setActivityIgnoreTransitionTime();
			Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, context, LockPatternActivity.class);
			intent.putExtra(LockPatternActivity.EXTRA_PATTERN, passcode.toCharArray());
			startActivityForResult(intent, REQ_ENTER_PATTERN);
		}

		else
		{
			// With no saved pattern there is nothing to check, so login starts straight away.
			tryLogin();
		}
	}

	public void managePasscode(Context context)
	{
		passcodeContext = context;
		// A pattern counts as existing only when a username is saved and a passcode is stored
		// under it; otherwise the user is offered to create one.
		if (CommonHelpers.getSavedUsername().length() > 0 &&
				CommonHelpers.loadSavedPasscode(CommonHelpers.getSavedUsername()) != null)
		{
			// In both dialogs the "no" label is on the positive button and the "yes" action on the
			// negative one.
			new AlertDialog.Builder(context)
					.setMessage("You have an existing pattern passcode.  Would you like to remove it?")
					.setPositiveButton(context.getString(R.string.no), null)
					.setNegativeButton(context.getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							dialogInterface.dismiss();
							// Removal first asks for the current pattern; only a correct entry,
							// handled in onActivityResult, clears it.
							mRemovingPasscode = true;
							askForPasscode(CommonHelpers.getSavedUsername());
						}
					})
					.show();
		}
		else
		{
			new AlertDialog.Builder(context)
					.setMessage("For additional security, you can set a " +
							"pattern passcode that will be required when entering the app." +
							"  Would you like to enable a pattern passcode?")
					.setPositiveButton(context.getString(R.string.no), null)
					.setNegativeButton(context.getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							((PatientReach) getApplication()).setActivityIgnoreTransitionTime();
							Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, passcodeContext, LockPatternActivity.class);
							// The new pattern comes back in onActivityResult under
							// REQ_CREATE_PATTERN.
							startActivityForResult(intent, REQ_CREATE_PATTERN);
						}
					})
					.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQ_CREATE_PATTERN:
			{

				if (resultCode == RESULT_OK)
				{
					char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
					// Saved under the stored username, the same key askForPasscode and
					// managePasscode read it from.
					CommonHelpers.savePasscode(new String(pattern), CommonHelpers.getSavedUsername());
				}
				break;
			}
			case REQ_ENTER_PATTERN:
			{
				switch (resultCode)
				{
					case RESULT_OK:
					{
						// A correct pattern has three outcomes in priority order: finish a
						// removal, notify a waiting delegate once, or log in and stamp the end
						// time so that a repeat request within three seconds is skipped.
						if (mRemovingPasscode)
						{
							CommonHelpers.savePasscode(null, CommonHelpers.getSavedUsername());
							CommonHelpers.showAlert(this, "Passcode removed");
						}
						else if (passcodeDelegate != null)
						{
							passcodeDelegate.onPasscodeVerified();
							passcodeDelegate = null;
						}
						else
						{
							tryLogin();
							mPasscodeEndedTimestamp = new DateTime();
						}
						mRemovingPasscode = false;
						break;
					}

					case RESULT_CANCELED:
					case 2: // incorrect pattern
					{
						String message = null;
						if (resultCode == RESULT_CANCELED)
						{
							// Cancelling a removal just ends it, with no dialog.
							if (mRemovingPasscode)
							{
								mRemovingPasscode = false;
								break;
							}
							mRemovingPasscode = false;
							message = "You need to enter a valid pattern or log out.";
						}

						// Stamped before the dialog so a passcode request arriving meanwhile is
						// skipped; the retry button clears the stamp, since otherwise its own
						// askForPasscode would be dropped by the three-second check.
						mPasscodeEndedTimestamp = new DateTime();
						if (message == null)
							message = "You have entered an incorrect pattern.  Would you like to try again?";
						// The dialog cannot be cancelled, so the user must retry or log out.
						new AlertDialog.Builder(passcodeContext)
								.setMessage(message)
								.setNegativeButton(passcodeContext.getString(R.string.logout_text), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialogInterface, int i)
									{
										dialogInterface.dismiss();
										CommonHelpers.logout(BaseActivity.this, true);
									}
								}).setPositiveButton(passcodeContext.getString(R.string.try_again_text), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								dialogInterface.dismiss();
								mPasscodeEndedTimestamp = null;
								askForPasscode(CommonHelpers.getSavedUsername());
							}
						}).setCancelable(false).show();
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_right);

		this.setupActionBar();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
	}

    public void onLoginComplete(boolean success, Boolean onSubscriberSwitch) {

        // The login counts as failed when it reports failure, or when a subscriber switch is
        // expected but tryLogin recorded the current subscriber index as -1.
        boolean updateAllButLoginFailedAndSubscribersNotSetYet = onSubscriberSwitch && mCurrentSubscriberIdx == -1;
        if(updateAllButLoginFailedAndSubscribersNotSetYet || !success) {

            CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    new AlertDialog.Builder(BaseActivity.this).setTitle("Unable to Login")
                            .setMessage("Would you like to retry logging in?")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    tryLogin();
                                }
                            })
                            .setNegativeButton("Logout", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    CommonHelpers.logout(BaseActivity.this, true);
                                }
                            })
                            .setCancelable(false).show();
                }
            });
        } else {
            if (onSubscriberSwitch) {
                UserInformation info = UserInformation.userInfo();
                // Looked up by the index saved in tryLogin and made current again once login
                // succeeds.
                Subscriber subscriber = info.subscriberFromSubscriberIdx(mCurrentSubscriberIdx);

                UserInformation.userInfo().setCurrentSubscriber(subscriber);
            }

            CommonHelpers.dismissProgress();
        }
    }

    @Override
    public void onLoginComplete(boolean success,RetrofitError error, String message) {

        // An unauthorised or forbidden response logs out at once instead of offering a retry; any
        // other result goes to the two-argument handler as a subscriber switch.
        if(!success && error != null && error.getResponse() != null && (error.getResponse().getStatus() == getResources().getInteger(R.integer.HTTP_UNAUTHORIZED) || error.getResponse().getStatus() == getResources().getInteger(R.integer.HTTP_FORBIDDEN))) {
            CommonHelpers.logout(this, true);
        } else {
            this.onLoginComplete(success, true);
        }
    }

    @Override
    public void onLoginNotVerified()
    {
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                Intent intent = new Intent(BaseActivity.this, RegistrationVerification.class);
                startActivity(intent);
            }
        });
    }
    @Override
    protected void onPause()
    {
        this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_right);

        super.onPause();
        // The application's transition timer starts on pause and onResume stops it; the
        // application's wasInBackground flag decides whether the passcode is asked for.
        CommonHelpers.dismissProgress(true);

        ((PatientReach) getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PatientReach application = ((PatientReach) this.getApplication());
        // No passcode is asked for when no credentials are saved or while AutoLoginActivity is
        // running.
        if (application.wasInBackground && CommonHelpers.userCredentialsAvailable() && AutoLoginActivity.isRunning() == false)
        {
            askForPasscode(CommonHelpers.getSavedUsername());
        }
        topActivity = this;
        application.stopActivityTransitionTimer();
    }

    protected void setupActionBar()
	{
		Subscriber currentSubscriber = UserInformation.userInfo().getCurrentSubscriber();

        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            if (currentSubscriber != null) {
                // The theme colour must be a string that Color.parseColor accepts, or it throws
                // IllegalArgumentException.
                int primaryColor = Color.parseColor(currentSubscriber.getThemeColor());
                actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
            }
            actionBar.setDisplayHomeAsUpEnabled(false);

            actionBar.setTitle(actionBarTitle());
            actionBar.setIcon(android.R.color.transparent);
        }
	}

	protected void tryLogin()
	{
		String username = CommonHelpers.getSavedUsername();
		String password = CommonHelpers.getSavedPassword();
        // Taken before the login starts so onLoginComplete can restore this subscriber afterwards.
        mCurrentSubscriberIdx = UserInformation.userInfo().indexOfCurrentSubscriber();
		// With either credential missing nothing happens: no progress dialog and no callback.
		if (username != null && password != null)
		{
			CommonHelpers.showProgress(this, "Logging in...");
			LoginController.getInstance().login(username, password, this);
		}
	}

}
