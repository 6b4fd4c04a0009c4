/*
 * Looks up the next stage with no identifier off the main thread. It then reports that stage, or
 * the RetrofitError that stopped the lookup, to the workflow from onPostExecute on the main
 * thread.
 */
package com.seltalia.patientreach.RequestWorkflow;

import android.os.AsyncTask;

import com.seltalia.patientreach.RequestWorkflow.AppointmentStage.StageType;

import retrofit.RetrofitError;

public class UnsetStageAsyncTask extends AsyncTask<Void, Void, StageType> {
	
	private RequestWorkflow workflow;
	private RequestForAppointment requestForAppointment;
	private RetrofitError error;
	
	UnsetStageAsyncTask(RequestForAppointment requestForAppointment, RequestWorkflow workflow) {
		this.requestForAppointment = requestForAppointment;
		this.workflow = workflow;
	}

	@Override
	protected StageType doInBackground(Void... unused) {
		// TIME is returned on failure too, but onPostExecute ignores the value whenever error is
		// set.
		StageType unsetStageType = StageType.TIME;
		try {
			unsetStageType = requestForAppointment.getNextUnsetStageType();
		}
		catch (RetrofitError retrofitError) {
			this.error = retrofitError;
		}
		return unsetStageType;
	}
	
	@Override
	protected void onPostExecute(StageType unsetStageType) {
		if (error == null) {
			workflow.didReceiveNextStageTypeToPick(unsetStageType);
		}
		else {
			workflow.workflowFailedWithError(error);
		}
	}
	
}
