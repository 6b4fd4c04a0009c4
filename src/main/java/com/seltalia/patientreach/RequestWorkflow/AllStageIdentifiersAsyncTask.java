/*
 * Loads every stage's full list of options on a background thread. Then, on the main thread, it
 * either fills in the stages that have only one option and moves the workflow on, or passes the
 * caught network error to the workflow.
 */
package com.seltalia.patientreach.RequestWorkflow;

import android.os.AsyncTask;

import retrofit.RetrofitError;

public class AllStageIdentifiersAsyncTask extends AsyncTask<Void, Void, Void> {
    private RetrofitError error;
    private RequestForAppointment requestForAppointment;
    private RequestWorkflow workflow;

    AllStageIdentifiersAsyncTask(RequestForAppointment requestForAppointment, RequestWorkflow workflow) {
        this.requestForAppointment = requestForAppointment;
        this.workflow = workflow;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            this.requestForAppointment.getAllIdentifiablesForStages();
            return null;
        } catch (RetrofitError e) {
            this.error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // Foregone choices are applied first so that single-option stages are no longer UNSET when
        // the workflow looks for the next unset stage.
        if (this.error == null) {
            this.requestForAppointment.setForegoneChoices();
            this.workflow.fetchNextUnsetStage();
            return;
        }
        this.workflow.workflowFailedWithError(this.error);
    }
}
