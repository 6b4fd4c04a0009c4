/*
 * Runs a screen where the user types a link code to attach their account to a practice. onCreate
 * loads the layout, bolds a phrase in the explanation, enables the button only while the field has
 * text, and sends the keyboard Go action to onClickLink. onClickLink locks the controls, shows
 * progress and calls the API with this activity as the Retrofit callback. On success the user is
 * logged in again and LinkLoginDelegate, once the progress dialog is dismissed, opens
 * PracticeSelection and finishes this screen. On failure it logs an analytics event, shows an
 * error message and unlocks the controls.
 */
package com.seltalia.patientreach.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.seltalia.Controllers.LoginCompleteDelegate;
import com.seltalia.Controllers.LoginController;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ManualLink extends BaseActivity implements Callback<Void>
{
	private Button linkButton;
	private EditText linkCodeEditText;
	/**
	 * Holds the last failure so the dismiss listener in failure, which runs later, can read it
	 * through ManualLink.this.error when building the analytics map.
	 */
	private RetrofitError error;
	
	/**
	 * Called before a request starts so a second tap or Go press can't start another;
	 * enableControls undoes it only on failure paths.
	 */
	protected void disableControls()
	{
		this.linkButton.setEnabled(false);		
		this.linkCodeEditText.setEnabled(false);
	}
	
	protected void enableControls()
	{
		this.linkButton.setEnabled(true);		
		this.linkCodeEditText.setEnabled(true);
	}
	
	@Override
	public void failure(RetrofitError error)
	{
		this.error = error;
		
		// When handleCommonErrors returns true, the progress dialog just closes, with no analytics
		// event or message from this screen; otherwise the listener below runs after dismissal.
		if (CommonHelpers.handleCommonErrors(this, error))
			CommonHelpers.dismissProgress();
		else
			CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
				  // Runs only after the progress dialog closes. It logs the error event, adding
				  // username and error message only when each is non-null, then picks the message
				  // from the HTTP status: conflict, then not found or bad request, then a general
				  // message for any other status.
				  @Override
					public void onDismiss(DialogInterface dialog) {
						// Flurry
						FlurryAgent.logEvent(CommonHelpers.kFlurryManualLinkError, new HashMap<String, String>() {{
							// User name
							if (UserInformation.userInfo().getApiUser().getUserName() != null) {
								put("username", UserInformation.userInfo().getApiUser().getUserName());
							}
							
							// Error
							if (ManualLink.this.error != null) {
								put("error", ManualLink.this.error.getLocalizedMessage());
							}
						}});
						
				      // Pick the message from the HTTP status
				      if (error.getResponse().getStatus() == getResources().getInteger(R.integer.HTTP_CONFLICT))
					    	CommonHelpers.showErrorMessage(ManualLink.this, getString(R.string.practice_conflict));
				      else if (error.getResponse().getStatus() == getResources().getInteger(R.integer.HTTP_NOT_FOUND)
				    		  || error.getResponse().getStatus() == getResources().getInteger(R.integer.HTTP_BAD_REQUEST))
				    	CommonHelpers.showErrorMessage(ManualLink.this, getString(R.string.practice_not_found));
				      else
				    	CommonHelpers.showErrorMessage(ManualLink.this, getString(R.string.unable_to_link_to_practice));
				   }
				}); 
		
		// Runs at once, before the dialog closes, so the user can edit the code and retry.
		this.enableControls();
	}

	/**
	 * Reached from the button and from the Go action in onCreate; the View argument is not read,
	 * and the field text is sent exactly as typed.
	 */
	public void onClickLink(View linkButtonView)
	{
		this.disableControls();
		
		// Link the user to the practice
		String linkCode = this.linkCodeEditText.getText().toString();
		
		CommonHelpers.showProgress(this, getString(R.string.linking_to_practice));
		// This activity is the callback, so the reply lands in success or failure.
		PatientReachAPI.getInstance().manuallyLinkUser(UserInformation.userInfo().getApiUser().getApiUserIdx(), linkCode, this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_link);
		
		// Configure the action bar
		android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
		// getSupportActionBar can return null when the theme has no action bar, so styling is
		// skipped then.
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(getString(R.string.link));
			actionBar.setIcon(android.R.color.transparent);
		}
		
		// Must come after setContentView, since it looks up the explanation view in the loaded
		// layout.
		this.setExplanationStyling();
		
		this.linkButton = (Button)this.findViewById(R.id.link_button);
		this.linkCodeEditText = (EditText)this.findViewById(R.id.link_code);
		
		this.linkCodeEditText.addTextChangedListener(new android.text.TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Toggles on every edit, so the button is disabled whenever the field is emptied;
				// its state before any typing comes from the layout.
				if (s.length() == 0)
					linkButton.setEnabled(false);
				else
					linkButton.setEnabled(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Link when the keyboard's Go action is pressed
		this.linkCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true only for Go, consuming the action; any other action returns false
				// and gets the default handling.
				if (actionId == EditorInfo.IME_ACTION_GO)
				{
					onClickLink(v);
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Bolds the first match of the phrase, which is case-sensitive. For "Enter your link code
	 * below" the match starts at index 11 and the span covers 11 to 20, the phrase being 9
	 * characters; with no match the text is left unchanged.
	 */
	protected void setExplanationStyling()
	{
		TextView explanationView = (TextView)this.findViewById(R.id.link_explanation);
		String explanation = explanationView.getText().toString();
		String link = "link code";
		int indexToSearch = explanation.indexOf(link);
		if (indexToSearch >= 0)
		{
			// Make the link code bold
			Spannable boldSpannable = new SpannableString(explanation);
		  boldSpannable.setSpan(new StyleSpan(Typeface.BOLD), indexToSearch, indexToSearch + link.length(), 0);
		  explanationView.setText(boldSpannable, TextView.BufferType.SPANNABLE);
		}
	}
	
	@Override
	public void success(Void body, Response response)
	{
		// Get the user name and password
		String username = "";
		String password = "";
		// When no saved credentials exist, the username and password come from the in-memory API
		// user; otherwise the saved ones are used.
		if (CommonHelpers.userCredentialsAvailable() == false)
		{
			username = UserInformation.userInfo().getApiUser().getUserName();
			password = UserInformation.userInfo().getApiUser().getPassword();
		}
		else
		{
			username = CommonHelpers.getSavedUsername();
			password = CommonHelpers.getSavedPassword();
		}
		
		// Login the user
		LoginController.getInstance().login(username, password, new LinkLoginDelegate());
	}
	
	/**
	 * Receives the login result; the progress dialog from onClickLink stays open until one of
	 * these methods dismisses it.
	 */
	private class LinkLoginDelegate implements LoginCompleteDelegate {
		@Override
		public void onLoginComplete(boolean success, RetrofitError error, String response)
		{
			if (success)
			{
				// Do this once the alert has been dismissed
				CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
					  @Override
						public void onDismiss(DialogInterface dialog) {
						  // Notify the user that the practice is now linked
							Intent intent = new Intent(ManualLink.this, PracticeSelection.class);
							// CLEAR_TOP removes any activities above an existing PracticeSelection
							// in the back stack instead of stacking a new copy on top.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							Toast.makeText(ManualLink.this, getString(R.string.practice_linked), Toast.LENGTH_LONG).show();
							
							// Flurry: Success
							FlurryAgent.logEvent(CommonHelpers.kFlurryManualLink, new HashMap<String, String>() {{
								// User name
								if (UserInformation.userInfo().getApiUser().getUserName() != null) {
									put("username", UserInformation.userInfo().getApiUser().getUserName());
								}
							}});
							
				      // Finishes only after the next screen has started and the toast and event
				      // have been sent.
				      ManualLink.this.finish();
				   }
				}); 
			}
			else
			{
				// Same split as failure, but any uncommon error gets the general message, whatever
				// its status.
				if (CommonHelpers.handleCommonErrors(ManualLink.this, error))
					CommonHelpers.dismissProgress();
				else
				{
					// Do this once the alert has been dismissed
					CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
						  @Override
							public void onDismiss(DialogInterface dialog)
						  {
						  	// Flurry: Error
								FlurryAgent.logEvent(CommonHelpers.kFlurryManualLinkError, new HashMap<String, String>() {{
									// User name
									if (UserInformation.userInfo().getApiUser().getUserName() != null) {
										put("username", UserInformation.userInfo().getApiUser().getUserName());
									}
									
									// Error
									if (error != null) {
										put("error", error.getLocalizedMessage());
									}
								}});
							
					    	CommonHelpers.showErrorMessage(ManualLink.this, getString(R.string.unable_to_link_to_practice));
					   }
					});
				}
				
				// Unlocks the controls at once for both error branches, so the user can try again.
				ManualLink.this.enableControls();
			}
		}

		@Override
		public void onLoginNotVerified() {
			// Do this once the alert has been dismissed
			CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
				  @Override
					public void onDismiss(DialogInterface dialog) {
					  // Notify the user that the practice is now linked
						Intent intent = new Intent(ManualLink.this, PracticeSelection.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						Toast.makeText(ManualLink.this, getString(R.string.practice_linked), Toast.LENGTH_LONG).show();
						
						// Flurry: Success
						FlurryAgent.logEvent(CommonHelpers.kFlurryManualLink, new HashMap<String, String>() {{
							// User name
							if (UserInformation.userInfo().getApiUser().getUserName() != null) {
								put("username", UserInformation.userInfo().getApiUser().getUserName());
							}
						}});
						
			      ManualLink.this.finish();
			   }
			});
		}
	}
}
