/*
 * Receives identifiables filtered for a stage's screen, or a network error from the workflow.
 */
package com.seltalia.patientreach.RequestWorkflow;

import java.util.List;

import retrofit.RetrofitError;

public interface RequestWorkflowViewDelegate {
	
	void didReceiveConstrainedIdentifiables(List<Identifiable> identifiables);
	void workflowFailedWithError(RetrofitError error);
	
}
