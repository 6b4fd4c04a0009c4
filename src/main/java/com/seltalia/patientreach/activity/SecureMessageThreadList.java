/*
 * Lists the secure-message threads of the current subscriber and user, with the thread whose last
 * message is newest shown first. Each resume calls refresh, which asks the API for threads, passes
 * this activity as the Retrofit callback and shows a progress dialog. Success or failure then
 * updates the shared ThreadsAdapter once that dialog is dismissed. Tapping a thread reports it as
 * read without waiting for the reply and opens the message view. A subscriberIdx extra, read at
 * creation and on each new intent, switches the current subscriber before the list loads.
 */
package com.seltalia.patientreach.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.ThreadsAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.Conversation;
import com.seltalia.patientreach.model.SecureMessage;
import com.seltalia.patientreach.model.Subscriber;
import com.seltalia.patientreach.service.CloudMessageIntentService;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SecureMessageThreadList extends BaseActivity implements Callback<Conversation>
{
	/**
	 * Shared by the list view, the click handler and both Retrofit callbacks; it holds a null
	 * conversation until the first load completes.
	 */
	private ThreadsAdapter threadsAdapter;

	private TextView noThreads;
	private ListView threadsList;

    @Override
    protected String actionBarTitle()
    {
        return getString(R.string.secure_messages);
    }

    @Override
    public void failure(final RetrofitError error)
    {
		// Clearing the data means the list shows nothing, rather than threads from an earlier
		// load, after a failed refresh.
		threadsAdapter.setConversation(null);
        // Kept in a field so the dismiss listener below, which runs later, can turn it into a
        // readable message.
        this.error = error;
        final Activity threadsActivity = this;

        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // The adapter learns of the cleared data only after the progress dialog is gone,
                // and the error dialog then takes its place.
                threadsAdapter.notifyDataSetChanged();

                String errorMessage = PatientReachAPI.getInstance().userReadableErrorMessage(
                        SecureMessageThreadList.this.error, threadsActivity);
                CommonHelpers.showErrorMessage(threadsActivity, errorMessage);
            }
        });
    }

	/***
	 * Initialize the subscriber for this activity.
	 * This function checks for a subscriberIdx in the Intent and
	 * works if it is found.
	 */
	protected void initializeFromCurrentSubscriber()
	{
        final Activity thisActivity = this;

		Intent intent = this.getIntent();
		if (intent.hasExtra("subscriberIdx") == true)
		{
			// The default of 0 is never used, since the extra is known to be present here.
			int subscriberIdx = intent.getIntExtra("subscriberIdx", 0);
			Subscriber newPractice = UserInformation.userInfo().subscriberFromSubscriberIdx(subscriberIdx);
			if (newPractice != null)
			{
				// The action bar is set up again so its colour follows the new subscriber rather
				// than the one BaseActivity.onCreate used.
				UserInformation.userInfo().setCurrentSubscriber(newPractice);
				this.setupActionBar();
			}
			else
			{
				// The alert has no buttons, so navigation happens only when the user cancels it,
				// by back or by touching outside.
				new AlertDialog.Builder(this)
						.setTitle(this.getString(R.string.missing_practice))
						.setMessage(this.getString(R.string.missing_practice_blurb))
						.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
								//If there is exactly one subscriber then go to its home screen
								int numberSubscribers = UserInformation.userInfo().getSubscribers().size();
								// With zero subscribers the else branch runs, so get(0) is never
								// reached on an empty list.
								if (numberSubscribers <= 1 && numberSubscribers != 0)
								{
									Subscriber defaultSubscriber = UserInformation.userInfo().getSubscribers().get(0);
									UserInformation.userInfo().setCurrentSubscriber(defaultSubscriber);

									Intent intent = new Intent(thisActivity, PracticeHome.class);
									// CLEAR_TOP drops activities above an existing PracticeHome in
									// the task, so back does not return to this list.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
								else
								{
									//Otherwise let the user pick a practice
									Intent intent = new Intent(thisActivity, PracticeSelection.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
                            }
                        })
						.show();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.seltalia.patientreach.activity.util.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.threads);

		// Runs before the list is wired, so the subscriber is already switched when onResume calls
		// refresh with it.
		initializeFromCurrentSubscriber();


        threadsAdapter = new ThreadsAdapter(null);
        noThreads = (TextView) findViewById(R.id.no_threads);

        threadsList = (ListView) findViewById(R.id.threads);
        threadsList.setAdapter(threadsAdapter);
        final Activity activityRef = this;

        threadsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							// The model class shares its simple name with the SecureMessageThread
							// activity opened below, hence the full names.
							final com.seltalia.patientreach.model.SecureMessageThread thread =
									(com.seltalia.patientreach.model.SecureMessageThread) threadsAdapter.getItem(position);

                            // The read mark is fire-and-forget: the message view opens at once,
                            // success is ignored, and a failure is only logged to Flurry as an
                            // error event.
                            PatientReachAPI.getInstance().markThreadAsRead(UserInformation.userInfo()
                                            .getCurrentSubscriber().getSubscriberIdx(),
                                    UserInformation.userInfo()
                                        .getApiUser().getApiUserIdx(),
                                    thread.getPortalMsgThreadIdx(), new Callback<Void>() {
                                        @Override
                                        public void failure(RetrofitError error) {

                                            Map<String,String> errorParams = new HashMap<>();
                                            // The message is added only when present, while the
                                            // retrofitError entry always names the call that
                                            // failed.
                                            if (error.getLocalizedMessage() != null) {
                                                errorParams.put("error",error.getLocalizedMessage());
                                            }
                                            errorParams.put("retrofitError","markThreadAsRead");
                                            FlurryAgent.logEvent(CommonHelpers.kFlurryLogError,errorParams);
                                        }

                                        @Override
                                        public void success(Void aVoid, Response response) {

                                        }
                                    });

							// Go to the messages view.
							Intent intent = new Intent(activityRef, SecureMessageThread.class);
							intent.putExtra("thread", thread);
							startActivity(intent);
						}
					});

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.threads_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// initializeFromCurrentSubscriber reads getIntent, so without this a new subscriberIdx
		// would be ignored and the old one applied again.
		setIntent(intent);

		initializeFromCurrentSubscriber();

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();
		boolean handled = false;
		if (id == R.id.create_thread)
		{
			Intent intent = new Intent(this, CreateSecureMessageThread.class);
			startActivity(intent);
			handled = true;
		}
		// Items other than create_thread return false.
		return handled;
	}

	

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();

        // Reloading on every resume means threads created or read in another screen show once the
        // user comes back.
        refresh();

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        int messageCenterNotificationID = CloudMessageIntentService.SECURE_MESSAGE_TYPE;
        // The notification ID is the secure-message type constant, so a notification posted under
        // that ID is removed while this list is visible.
        notificationManager.cancel(messageCenterNotificationID);
	}

	public void refresh()
	{
		UserInformation userInformation = UserInformation.userInfo();

        PatientReachAPI apiInstance = PatientReachAPI.getInstance();
        // The call returns at once and the result arrives later in success or failure, which both
        // dismiss the progress dialog shown next. It needs a current subscriber and an API user,
        // as both are dereferenced here.
        apiInstance.getMessageThreads(
                userInformation.getCurrentSubscriber().getSubscriberIdx(),
				userInformation.getApiUser().getApiUserIdx(),
                this);

		CommonHelpers.showProgress(this, this.getString(R.string.getting_threads));
	}

    @Override
    public void success(Conversation conversation, Response response)
    {
        // An empty thread list hides the list and shows the noThreads text; otherwise the reverse.
        if (conversation.getApiSecureMsgThread().size() == 0)
        {
            threadsList.setVisibility(View.INVISIBLE);
            noThreads.setVisibility(View.VISIBLE);
        }
        else
        {
            noThreads.setVisibility(View.INVISIBLE);
            threadsList.setVisibility(View.VISIBLE);
        }

        // Newest last message first
        Collections.sort(conversation.getApiSecureMsgThread(), new Comparator<com.seltalia.patientreach.model.SecureMessageThread>()
        {
            @Override
            public int compare(com.seltalia.patientreach.model.SecureMessageThread secureMessageThread,
                    com.seltalia.patientreach.model.SecureMessageThread secureMessageThread2)
            {
                int result = 0;

                // A thread with no messages, or whose last message has no sent time, compares
                // equal to any other, which leaves that pair's order to the sort.
                if (secureMessageThread.getApiSecureMsg().size() > 0
                        && secureMessageThread2.getApiSecureMsg().size() > 0)
                {
                    SecureMessage secureMessage = secureMessageThread.getApiSecureMsg().get(
                            secureMessageThread.getApiSecureMsg().size() - 1);

                    SecureMessage secureMessage2 = secureMessageThread2.getApiSecureMsg().get(
                            secureMessageThread2.getApiSecureMsg().size() - 1);

                    if (secureMessage.getSentDateTime() != null && secureMessage2.getSentDateTime() != null)
                    {
                        // The arguments are swapped to get descending order: if A's last message
                        // was sent at 10:00 and B's at 11:00, compare(A, B) is positive and B
                        // comes first.
                        result = secureMessage2.getSentDateTime().compareTo(secureMessage.getSentDateTime());
                    }
                }
                return result;
            }
        });
        // The sort above reordered the conversation's own list in place, so the adapter receives
        // it already ordered.
        threadsAdapter.setConversation(conversation);

        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                threadsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Last failure from failure(), read by its dismiss listener; it is not reset on success.
     */
    RetrofitError error;
}
