/*
 * Shows the providers offered by the shared RequestWorkflow and records the one picked. On each
 * resume the activity takes both delegate roles and requests PROVIDER identifiers, and the reply
 * replaces the adapter's list. A tap stores either the provider's id or Identifier.none() and
 * calls fetchNextStage. Its answer arrives in didReceiveNextStageTypeToPick, which opens the
 * matching screen once the progress dialog is gone. Back undoes the last choice, and failures show
 * one generic message.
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
import com.seltalia.patientreach.adapter.ProviderAdapter;
import com.seltalia.patientreach.model.OnlineSchedulingProvider;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class ChooseProvider extends BaseActivity implements RequestWorkflowDelegate, RequestWorkflowViewDelegate {

	/**
	 * Created with the field so the list view and the delegate callbacks always have an adapter,
	 * even before any providers arrive.
	 */
	private ProviderAdapter providerAdapter = new ProviderAdapter();
	
	@Override
	public void didReceiveConstrainedIdentifiables(List<Identifiable> identifiables) {
		CommonHelpers.dismissProgress();
		List<OnlineSchedulingProvider> providers = new ArrayList<OnlineSchedulingProvider>();
		// This cast is unchecked: every element must be an OnlineSchedulingProvider or the loop
		// throws ClassCastException. The copied list then replaces the adapter's providers.
		for(OnlineSchedulingProvider provider : (List<OnlineSchedulingProvider>)(List<?>)identifiables) {
			providers.add(provider);
		}
		providerAdapter.setProviders(providers);
	}

	@Override
	public void didReceiveNextStageTypeToPick(final AppointmentStage.StageType stageType) {
		CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				startActivity(RequestWorkflow.getInstance().intentForStageType(ChooseProvider.this, stageType));
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The undo runs before super.onBackPressed() closes the activity.
		RequestWorkflow.getInstance().undoLastChoiceIfNeeded();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_provider);

		ListView listView = (ListView)findViewById(R.id.provider_list);
		listView.setAdapter(providerAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CommonHelpers.showProgress(ChooseProvider.this, ChooseProvider.this.getString(R.string.getting_appointment_info));

                RequestWorkflow requestWorkflow = RequestWorkflow.getInstance();

                //a null item picks no specific provider
                OnlineSchedulingProvider provider = (OnlineSchedulingProvider) providerAdapter.getItem(position);
                // Both branches set an identifier for PROVIDER, so fetchNextStage below always
                // runs with that stage filled in; for a null item the stored value is
                // Identifier.none().
                if(provider != null)
                    requestWorkflow.setIdentifierForStageType(new Identifier(provider.getId()), AppointmentStage.StageType.PROVIDER);
                else
                    requestWorkflow.setIdentifierForStageType(Identifier.none(), AppointmentStage.StageType.PROVIDER);

                requestWorkflow.fetchNextStage();
            }
        });
	}
	
	@Override
	protected void onResume() {
		
		CommonHelpers.showProgress(this, getString(R.string.getting_appointment_info));

		RequestWorkflow requestWorkflow = RequestWorkflow.getInstance();
		// Re-registered on every resume because other screens set themselves on the same workflow
		// instance; otherwise the callbacks would go to whichever screen registered last.
		requestWorkflow.setDelegate(this);
		requestWorkflow.setViewDelegate(this);
		requestWorkflow.fetchIdentifiersForStageType(AppointmentStage.StageType.PROVIDER);
		
		super.onResume();
	}

	@Override
	public void workflowFailedWithError(RetrofitError error) {
		CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The RetrofitError's detail is dropped in favour of the single appointment_error
				// message.
				CommonHelpers.showErrorMessage(ChooseProvider.this, getString(R.string.appointment_error));				
			}
		});
	}    
}
