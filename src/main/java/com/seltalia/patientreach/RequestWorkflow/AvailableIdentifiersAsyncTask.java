/*
 * Computes, on a background thread, the candidate identifiers for one stage, choosing how far to
 * constrain them by the stage's current state. It delivers them to the workflow on the main
 * thread, or reports the network error instead.
 */
package com.seltalia.patientreach.RequestWorkflow;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class AvailableIdentifiersAsyncTask extends AsyncTask<Void, Void, List<Identifier>> {
    private RetrofitError error;
    private RequestForAppointment requestForAppointment;
    private AppointmentStage.StageType stageType;
    private RequestWorkflow workflow;

    AvailableIdentifiersAsyncTask(RequestForAppointment requestForAppointment, AppointmentStage.StageType stageType, RequestWorkflow workflow) {
        this.requestForAppointment = requestForAppointment;
        this.stageType = stageType;
        this.workflow = workflow;
    }

    @Override
    protected List<Identifier> doInBackground(Void... params) {
        List<Identifier> identifiers = new ArrayList<>();
        AppointmentStage stage = this.requestForAppointment.getStageWithStageType(this.stageType);
        try {
            // A RESET stage ignores all other choices. An UNSET stage is filtered by other stages
            // still SET, and a SET stage by other stages already CHANGED. A CHANGED stage matches
            // no branch and gets an empty list.
            if (stage.getState() == AppointmentStage.State.RESET) {
                identifiers = this.requestForAppointment.unconstrainedIdentifiersForStage(stage);
            } else if (stage.getState() == AppointmentStage.State.UNSET) {
                identifiers = this.requestForAppointment.constrainedIdentifiersBySetIdentifiersForStage(stage);
            } else if (stage.getState() == AppointmentStage.State.SET) {
                identifiers = this.requestForAppointment.constrainedIdentifiersByChangedIdentifiersForStage(stage);
            }
            return identifiers;
        } catch (RetrofitError e) {
            this.error = e;
            return identifiers;
        }
    }

    @Override
    protected void onPostExecute(List<Identifier> identifiers) {
        if (this.error == null) {
            this.workflow.didReceiveConstrainedIdentifiersForStage(identifiers, this.stageType);
        } else {
            this.workflow.workflowFailedWithError(this.error);
        }
    }
}
