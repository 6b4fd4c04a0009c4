/*
 * Finds, on a background thread, the next stage the user must pick. It takes the first RESET
 * stage, else the first UNSET one, else the first SET stage whose choice no longer fits and cannot
 * be resolved automatically. It falls back to TIME when no stage qualifies, then reports the stage
 * type or the network error to the workflow on the main thread.
 */
package com.seltalia.patientreach.RequestWorkflow;

import android.os.AsyncTask;

import retrofit.RetrofitError;

public class InvalidStageAsyncTask extends AsyncTask<Void, Void, AppointmentStage.StageType> {
    private RetrofitError error;
    private RequestForAppointment requestForAppointment;
    private RequestWorkflow workflow;

    InvalidStageAsyncTask(RequestForAppointment requestForAppointment, RequestWorkflow workflow) {
        this.requestForAppointment = requestForAppointment;
        this.workflow = workflow;
    }

    @Override
    protected AppointmentStage.StageType doInBackground(Void... params) {
        AppointmentStage.StageType lastStageType = AppointmentStage.StageType.TIME;
        try {
            AppointmentStage stage = this.requestForAppointment.getFirstStageWithState(AppointmentStage.State.RESET);
            if (stage == null) {
                stage = this.requestForAppointment.getFirstStageWithState(AppointmentStage.State.UNSET);
            }
            if (stage == null) {
                // This scan also marks still-valid stages CHANGED and auto-fills stages left with
                // one option, so it changes the request as it runs.
                stage = this.requestForAppointment.getNextUnchangedStage();
            }
            if (stage != null) {
                lastStageType = stage.getStageType();
            }
        } catch (RetrofitError e) {
            this.error = e;
        }
        return lastStageType;
    }

    @Override
    protected void onPostExecute(AppointmentStage.StageType stage) {
        if (this.error == null) {
            this.workflow.didReceiveNextStageTypeToPick(stage);
        } else {
            this.workflow.workflowFailedWithError(this.error);
        }
    }
}
