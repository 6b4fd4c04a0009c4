/*
 * Shows the scheduling locations offered by the shared RequestWorkflow and records the one the
 * user taps. Each onResume registers this activity as both delegates and requests LOCATION
 * identifiers, which come back through didReceiveConstrainedIdentifiables and fill the adapter. A
 * tap stores the location's id for the LOCATION stage and calls fetchNextStage. The workflow
 * answers through didReceiveNextStageTypeToPick, which opens the matching screen. Back undoes the
 * last choice before the activity closes, and any workflow error becomes one generic message.
 */
package com.seltalia.patientreach.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.RequestWorkflow.AppointmentStage;
import com.seltalia.patientreach.RequestWorkflow.Identifiable;
import com.seltalia.patientreach.RequestWorkflow.Identifier;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflow;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflowDelegate;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflowViewDelegate;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.LocationAdapter;
import com.seltalia.patientreach.model.OnlineSchedulingLocation;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class ChooseLocation extends BaseActivity implements RequestWorkflowDelegate, RequestWorkflowViewDelegate {

	private LocationAdapter locationAdapter = new LocationAdapter();
	
	@Override
	public void didReceiveConstrainedIdentifiables(List<Identifiable> identifiables) {
		CommonHelpers.dismissProgress();
		List<OnlineSchedulingLocation> locations = new ArrayList<OnlineSchedulingLocation>();
		// The double cast through List<?> is unchecked: every element is assumed to be an
		// OnlineSchedulingLocation, and any other type throws ClassCastException inside this loop.
		for(OnlineSchedulingLocation location : (List<OnlineSchedulingLocation>)(List<?>)identifiables) {
			locations.add(location);
		}
		locationAdapter.setLocations(locations);
	}

	@Override
	public void didReceiveNextStageTypeToPick(final AppointmentStage.StageType stageType) {
		CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The next screen starts only from the dismiss listener, after the progress dialog
				// has closed.
				startActivity(RequestWorkflow.getInstance().intentForStageType(ChooseLocation.this, stageType));
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The workflow's undo runs before super.onBackPressed() closes the activity.
		RequestWorkflow.getInstance().undoLastChoiceIfNeeded();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_location);

		ListView listView = (ListView)findViewById(R.id.location_list);
		listView.setAdapter(locationAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CommonHelpers.showProgress(ChooseLocation.this, ChooseLocation.this.getString(R.string.getting_appointment_info));
				OnlineSchedulingLocation location = (OnlineSchedulingLocation) locationAdapter.getItem(position);
				RequestWorkflow requestWorkflow = RequestWorkflow.getInstance();
				requestWorkflow.setIdentifierForStageType(new Identifier(location.getId()), AppointmentStage.StageType.LOCATION);
				requestWorkflow.fetchNextStage();
			}
		});
	}
	
	@Override
	protected void onResume() {
		
		CommonHelpers.showProgress(this, getString(R.string.getting_appointment_info));
		
		RequestWorkflow requestWorkflow = RequestWorkflow.getInstance();
		// The delegates are set again on every resume because other screens register themselves on
		// the same workflow instance, so returning here must reclaim the callbacks before the
		// fetch.
		requestWorkflow.setDelegate(this);
		requestWorkflow.setViewDelegate(this);
		requestWorkflow.fetchIdentifiersForStageType(AppointmentStage.StageType.LOCATION);
		
		super.onResume();
	}

	@Override
	public void workflowFailedWithError(RetrofitError error) {
		CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The RetrofitError's detail is not shown; every failure gives the same
				// appointment_error text.
				CommonHelpers.showErrorMessage(ChooseLocation.this, getString(R.string.appointment_error));				
			}
		});
	}
}
