/*
 * Lists the user's subscribers from the shared UserInformation in a ListView through
 * AccountSubscriberListAdapter. onCreate sets the layout before calling loadPractices, because
 * loadPractices finds the list view in that layout; the list is loaded once and not refreshed on
 * resume.
 */
package com.seltalia.patientreach.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.adapter.AccountSubscriberListAdapter;
import com.seltalia.patientreach.model.Subscriber;

import java.util.List;

public class AccountSubscribersList extends Activity {

	protected void loadPractices() {
		ListView listView = (ListView) findViewById(R.id.account_practice_list);

		List<Subscriber> subscribers = UserInformation.userInfo().getSubscribers();

		AccountSubscriberListAdapter practiceListAdapter = new AccountSubscriberListAdapter(this, subscribers);
		listView.setAdapter(practiceListAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_practice_selection);

		loadPractices();
	}
}
