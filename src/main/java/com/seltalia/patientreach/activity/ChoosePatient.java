/*
 * Lists the mobile users who belong to the current subscriber and starts online scheduling for the
 * one tapped. A tap builds a new RequestWorkflow from the subscriber index and that user's index,
 * registers this activity as its delegate, and starts it. The workflow reports back through
 * didReceiveNextStageTypeToPick, which opens the next screen, or through workflowFailedWithError.
 * The activity registers only as a RequestWorkflowDelegate, not as a view delegate, and requests
 * no identifiers itself.
 */
package com.seltalia.patientreach.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.RequestWorkflow.AppointmentStage;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflow;
import com.seltalia.patientreach.RequestWorkflow.RequestWorkflowDelegate;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.PatientAdapter;
import com.seltalia.patientreach.model.MobileUser;

import retrofit.RetrofitError;

//displays a list of the current patients, one row for each patient

public class ChoosePatient extends BaseActivity implements RequestWorkflowDelegate {

    /**
     * Filled once in onCreate, so the patient list is not rebuilt when the activity resumes.
     */
    private PatientAdapter patientAdapter;

    @Override
	public void didReceiveNextStageTypeToPick(final AppointmentStage.StageType stageType) {
		CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Waits for the progress dialog to close before starting the next stage's
				// activity, using the intent from RequestWorkflow.getInstance().
				startActivity(RequestWorkflow.getInstance().intentForStageType(ChoosePatient.this, stageType));
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_patient);

        //get patient list
		patientAdapter = new PatientAdapter(UserInformation.userInfo().getMobileUsersForSubscriber(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx()));

        //set the adapter
		ListView listView = (ListView)findViewById(R.id.patient_list);
		listView.setAdapter(patientAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The delegate is set before startWorkflow so the workflow's callbacks reach this
            // activity.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //wait for online appointment info
                CommonHelpers.showProgress(ChoosePatient.this, ChoosePatient.this.getString(R.string.getting_appointment_info));

                //grab what patient was picked
                MobileUser mobileUser = (MobileUser) patientAdapter.getItem(position);
                //initialize request workflow for online scheduling
                RequestWorkflow workflow = RequestWorkflow.newWorkflowForMobileUser(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(), mobileUser.getUserIdx());
                //set this activity as the workflow's delegate
                workflow.setDelegate(ChoosePatient.this);
                //start online scheduling
                workflow.startWorkflow();
            }

		});
	}
	
	@Override
	public void workflowFailedWithError(RetrofitError error) {
		CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The error detail is dropped; every failure shows the same appointment_error
				// message.
				CommonHelpers.showErrorMessage(ChoosePatient.this, getString(R.string.appointment_error));				
			}
		});
	}    
}
