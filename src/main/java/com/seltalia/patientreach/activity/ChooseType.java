/*
 * Shows the appointment types the shared RequestWorkflow allows and records the user's pick as the
 * workflow's TYPE stage. Every time the activity resumes it registers itself as both workflow
 * delegate and view delegate and requests the type list, which arrives in
 * didReceiveConstrainedIdentifiables and fills the adapter. After a pick the workflow is asked for
 * its next stage, and the answer opens that stage's activity through
 * didReceiveNextStageTypeToPick. Errors close the progress dialog and show a generic appointment
 * error.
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
import com.seltalia.patientreach.adapter.AppointmentTypeAdapter;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentType;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class ChooseType extends BaseActivity implements
        RequestWorkflowDelegate, RequestWorkflowViewDelegate {

    /**
     * Created with the activity so the list can be bound in onCreate before any data arrives.
     */
    private AppointmentTypeAdapter typeAdapter = new AppointmentTypeAdapter();
    
    //----------------------------------------------------------------------------------------------
    // Workflow Delegate Methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void workflowFailedWithError(RetrofitError retrofitError) {
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CommonHelpers.showErrorMessage(
                        ChooseType.this,
                        getString(R.string.appointment_error));
            }
        });
    }

    @Override
    public void didReceiveNextStageTypeToPick(final AppointmentStage.StageType stageType) {
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Unlike the other screens, this one stays on the back stack, so returning here
                // resumes and refetches the types.
                startActivity(RequestWorkflow.getInstance().intentForStageType(
                        ChooseType.this, stageType));
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    // View Delegate Methods
    //----------------------------------------------------------------------------------------------
    
    @Override
    public void didReceiveConstrainedIdentifiables(List<Identifiable> identifiables) {
        // Each identifiable is cast to the appointment type model, so the workflow must deliver
        // only that type for the TYPE stage.
        CommonHelpers.dismissProgress();

        List<OnlineSchedulingAppointmentType> appointmentTypes = 
            new ArrayList<OnlineSchedulingAppointmentType>();
        
        for (Identifiable identifiable : identifiables) {
            appointmentTypes.add((OnlineSchedulingAppointmentType) identifiable);
        }
        
        typeAdapter.setAppointmentTypes(appointmentTypes);
    }

    //----------------------------------------------------------------------------------------------
    // Activity Life Cycle
    //----------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Undoes the last workflow choice before the activity is popped.
        RequestWorkflow.getInstance().undoLastChoiceIfNeeded();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_type);

        ListView typeList = (ListView) findViewById(R.id.type_list);

        typeList.setAdapter(typeAdapter);
        typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Progress stays up until the workflow answers through
                // didReceiveNextStageTypeToPick or workflowFailedWithError.
                CommonHelpers.showProgress(ChooseType.this, getString(R.string.getting_appointment_info));
                OnlineSchedulingAppointmentType appointmentType = 
                    (OnlineSchedulingAppointmentType) typeAdapter.getItem(pos);
                
                RequestWorkflow workflow = RequestWorkflow.getInstance();
                
                // Stores the chosen type's code as the TYPE identifier; fetchNextStage must follow
                // so the workflow reports the next screen.
                workflow.setIdentifierForStageType(
                    new Identifier(appointmentType.getCode()),
                    AppointmentStage.StageType.TYPE
                );
                workflow.fetchNextStage();
            }
        });
    }

    @Override
    protected void onResume() {
        CommonHelpers.showProgress(this, getString(R.string.getting_appointment_info));

        // Delegates are set before fetching so the reply is delivered to this activity, which
        // matters after returning from a later screen that registered itself.
        RequestWorkflow.getInstance().setDelegate(this);
        RequestWorkflow.getInstance().setViewDelegate(this);
        RequestWorkflow workflow = RequestWorkflow.getInstance();
        workflow.fetchIdentifiersForStageType(AppointmentStage.StageType.TYPE);

        super.onResume();
    }
}
