/*
 * Keeps one app-wide appointment-request workflow and moves it forward stage by stage. A caller
 * creates it with newWorkflowForMobileUser, sets a delegate and a view delegate, then calls
 * startWorkflow or fetchNextStage. Stage lookups are handed to task objects that get the shared
 * RequestForAppointment and this workflow. UnsetStageAsyncTask, for example, reports back through
 * didReceiveNextStageTypeToPick or workflowFailedWithError, and these forward to the delegate only
 * if one is set. The chosen identifiers and time slot live in RequestForAppointment; createRequest
 * builds the outgoing request from them, and intentForStageType maps each stage to its picking
 * screen.
 */
package com.seltalia.patientreach.RequestWorkflow;

import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.seltalia.patientreach.RequestWorkflow.AppointmentStage.StageType;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.AppointmentSummary;
import com.seltalia.patientreach.activity.ChooseLocation;
import com.seltalia.patientreach.activity.ChooseProvider;
import com.seltalia.patientreach.activity.ChooseTime;
import com.seltalia.patientreach.activity.ChooseType;
import com.seltalia.patientreach.model.AppointmentTimeSlot;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit.RetrofitError;

public class RequestWorkflow {
	
	/**
	 * The single current workflow. Each newWorkflowForMobileUser call replaces it, and it stays
	 * null until the first such call.
	 */
	private static RequestWorkflow instance;

	private RequestForAppointment requestForAppointment;
	private RequestWorkflowDelegate delegate = null;
	private RequestWorkflowViewDelegate viewDelegate = null;
	private boolean firstPass = true;
	
	protected RequestWorkflow(int subscriberIdx, int mobileUserIdx, LinkedHashMap<StageType, RequestWorkflowDataSourceDelegate> sourceDelegates) {
		this.requestForAppointment = new RequestForAppointment(subscriberIdx, mobileUserIdx, sourceDelegates);
	}
	
	/**
	 * Used by fetchNextStage once no stage is unset but some were reset or changed. The result
	 * comes back through the task, not as a return value.
	 */
	private void fetchNextInvalidStage() {
		InvalidStageAsyncTask stageFetcher = new InvalidStageAsyncTask(requestForAppointment, this);
		stageFetcher.execute();
	}
	
	/**
	 * Builds a fresh map on each call, so each new workflow gets its own data sources and with
	 * them its own constraint caches. The LinkedHashMap keeps the order TYPE, PROVIDER, LOCATION
	 * for whatever iterates it.
	 */
	private static synchronized LinkedHashMap<StageType, RequestWorkflowDataSourceDelegate> getDefaultStageSources() {
		LinkedHashMap<StageType, RequestWorkflowDataSourceDelegate> sourceDelegates = new LinkedHashMap<StageType, RequestWorkflowDataSourceDelegate>();
		sourceDelegates.put(StageType.TYPE, new TypeWorkflowDataSource());
		sourceDelegates.put(StageType.PROVIDER, new ProviderWorkflowDataSource());
		sourceDelegates.put(StageType.LOCATION, new LocationWorkflowDataSource());
		return sourceDelegates;
	}
	
	/**
	 * Synchronized with both factories; returns null until one of them has run.
	 */
	public static synchronized RequestWorkflow getInstance() {
		return RequestWorkflow.instance;
	}

	public static synchronized RequestWorkflow newWorkflowForMobileUser(int subscriberIdx, int mobileUserIdx) {
		RequestWorkflow.instance = new RequestWorkflow(subscriberIdx, mobileUserIdx, RequestWorkflow.getDefaultStageSources());
		return RequestWorkflow.instance;
	}
	
	/**
	 * Lets a caller supply its own stage data sources instead of the defaults; the same map object
	 * is handed to RequestForAppointment.
	 */
	public static synchronized RequestWorkflow newWorkflowForMobileUser(int subscriberIdx, int mobileUserIdx, LinkedHashMap<StageType, RequestWorkflowDataSourceDelegate> sourceDelegates) {
		RequestWorkflow.instance = new RequestWorkflow(subscriberIdx, mobileUserIdx, sourceDelegates);
		return RequestWorkflow.instance;
	}
	
	/**
	 * Copies only the chosen time slot and the mobile user index into a new request; the stage
	 * identifiers are not read here.
	 */
	public OnlineSchedulingAppointmentRequest createRequest() {
		OnlineSchedulingAppointmentRequest onlineAppointmentRequest = new OnlineSchedulingAppointmentRequest();
		onlineAppointmentRequest.setAppointment(requestForAppointment.getTimeSlot());
		onlineAppointmentRequest.setUserIdx(requestForAppointment.getMobileUserIdx());
		return onlineAppointmentRequest;
	}
	
	/**
	 * Turns identifiers into identifiables only when a view delegate is set. With none, the lookup
	 * is skipped and the result is dropped.
	 */
	public void didReceiveConstrainedIdentifiersForStage(List<Identifier> identifiers, StageType stageType) {
		if (viewDelegate != null) {
			List<Identifiable> identifiables = requestForAppointment.identifiablesConstrainedByIdentifiersForStage(identifiers, stageType);
			viewDelegate.didReceiveConstrainedIdentifiables(identifiables);
		}
	}
	
	public void didReceiveNextStageTypeToPick(StageType stageType) {
		if (delegate != null) {
			delegate.didReceiveNextStageTypeToPick(stageType);
		}
	}
	
	public void fetchIdentifiersForStageType(StageType stageType) {
		AvailableIdentifiersAsyncTask identifiersFetcher = new AvailableIdentifiersAsyncTask(requestForAppointment, stageType, this);
		identifiersFetcher.execute();
	}
	
	/**
	 * Order matters: stages with no identifier are filled first, then stages that were reset or
	 * changed are revisited. Only when neither applies is the delegate told to pick TIME, and with
	 * no delegate nothing happens.
	 */
	public void fetchNextStage() {
		if (requestForAppointment.someIdentifiersUnset()) {
			this.fetchNextUnsetStage();
		}
		else if (requestForAppointment.someIdentifiersResetOrChanged()) {
			this.fetchNextInvalidStage();
		}
		else if (delegate != null) {
			delegate.didReceiveNextStageTypeToPick(StageType.TIME);
		}
	}
	
	public void fetchNextUnsetStage() {
		UnsetStageAsyncTask stageFetcher = new UnsetStageAsyncTask(requestForAppointment, this);
		stageFetcher.execute();
	}
	
	public Identifiable getIdentifiableForStageType(StageType stageType) {
		return requestForAppointment.getIdentifiableForStageType(stageType);
	}
	
	public int getMobileUserIdx() {
		return requestForAppointment.getMobileUserIdx();
	}
	
	public AppointmentTimeSlot getTimeSlot() {
		return requestForAppointment.getTimeSlot();
	}
	
	/**
	 * Falls back to AppointmentSummary for any stage type not listed, including null. Example:
	 * PROVIDER opens ChooseProvider.
	 */
	public Intent intentForStageType(Context context, StageType stageType) {
		Intent intent = new Intent(context, AppointmentSummary.class);

		if (stageType == StageType.TIME) {
			intent = new Intent(context, ChooseTime.class);
		}
		else if (stageType == StageType.TYPE) {
			intent = new Intent(context, ChooseType.class);
		}
		else if (stageType == StageType.PROVIDER) {
			intent = new Intent(context, ChooseProvider.class);
		}
		else if (stageType == StageType.LOCATION) {
			intent = new Intent(context, ChooseLocation.class);
		}

		return intent;
	}
	
	public boolean isFirstPass() {
		return firstPass;
	}
	
	public boolean isStageTypeChangeable(StageType stageType) {
		return requestForAppointment.isStageTypeChangeable(stageType);
	}
	
	public void setDelegate(RequestWorkflowDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setFirstPass(boolean firstPass) {
		this.firstPass = firstPass;
	}
	
	public void setIdentifierForStageType(Identifier identifier, StageType stageType) {
		requestForAppointment.setIdentifierForStageType(identifier, stageType, true);
	}
	
	public void setTimeSlot(AppointmentTimeSlot timeSlot) {
		requestForAppointment.setTimeSlot(timeSlot);
	}
	
	public void setViewDelegate(RequestWorkflowViewDelegate viewDelegate) {
		this.viewDelegate = viewDelegate;
	}
	
	/**
	 * Only resets the stage's identifier and starts no task itself.
	 */
	public void startChangeWorkflowWithStageType(StageType stageType) {
		requestForAppointment.resetIdentifierForStageType(stageType);
	}
	
	/**
	 * Hands the shared request and this workflow to AllStageIdentifiersAsyncTask. Nothing is
	 * returned here, so any result has to come back through this workflow's callbacks.
	 */
	public void startWorkflow() {
		AllStageIdentifiersAsyncTask stageFetcher = new AllStageIdentifiersAsyncTask(requestForAppointment, this);
		stageFetcher.execute();
	}
	
	public void undoLastChoiceIfNeeded() {
		requestForAppointment.undoToLastUserSelectedStage();
	}
	
	/**
	 * Logs a Flurry event first, then tells the delegate. The username is added only when it is
	 * non-null, and the error's localized message only when the error is non-null. The view
	 * delegate is not notified here.
	 */
	public void workflowFailedWithError(final RetrofitError error) {
		FlurryAgent.logEvent(
			CommonHelpers.kFlurryAppointmentRequestWorkflowFailure, new HashMap<String, String>() {
	
				{
					if (UserInformation.userInfo().getApiUser().getUserName() != null) {
						put("username", UserInformation.userInfo().getApiUser().getUserName());
					}
					if (error != null) {
						put("error", error.getLocalizedMessage());
					}
				}
			}
	
		);
		if (delegate != null) {
			delegate.workflowFailedWithError(error);
		}
	}
}
