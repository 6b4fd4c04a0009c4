/*
 * Receives the workflow's next stage to pick, or the network error that stopped it.
 */
package com.seltalia.patientreach.RequestWorkflow;

import com.seltalia.patientreach.RequestWorkflow.AppointmentStage.StageType;

import retrofit.RetrofitError;

public interface RequestWorkflowDelegate {
	
	void didReceiveNextStageTypeToPick(StageType stageType);
	void workflowFailedWithError(RetrofitError error);
	
}
