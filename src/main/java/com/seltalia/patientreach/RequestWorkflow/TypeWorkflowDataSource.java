/*
 * Supplies appointment types to the workflow by calling
 * PatientReachAPI.constrainedAppointmentTypes for the current subscriber. allIdentifiables asks
 * with provider and location both set to 0. constrainedIdentifiersForStageType passes the chosen
 * provider and location, using 0 for either one that has a null primitive. It keeps each answer in
 * a per-instance cache keyed by that pair. The stageType argument is not used, so answers depend
 * only on the provider and location.
 */
package com.seltalia.patientreach.RequestWorkflow;

import com.seltalia.patientreach.RequestWorkflow.AppointmentStage.StageType;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TypeWorkflowDataSource implements RequestWorkflowDataSourceDelegate {

	/**
	 * Never cleared, so a repeated provider/location pair is answered from memory for the life of
	 * this instance. A lookup hits only when the Constraints keys compare equal.
	 */
	private HashMap<Constraints, List<Identifier>> constraintCache = new HashMap<Constraints, List<Identifier>>();
	
	@Override
	public List<Identifiable> allIdentifiables() {
		List<OnlineSchedulingAppointmentType> appointmentTypeData = PatientReachAPI.getInstance().constrainedAppointmentTypes(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(), 0, 0);
		List<Identifiable> appointmentTypes = new ArrayList<Identifiable>();
		for (OnlineSchedulingAppointmentType appointmentType : appointmentTypeData) {
			appointmentTypes.add(appointmentType);
		}
		return appointmentTypes;
	}
	
	@Override
	public List<Identifier> constrainedIdentifiersForStageType(StageType stageType, HashMap<StageType, Identifier> identifierDict) {
		Identifier providerIdentifier = Identifier.none();
		if (identifierDict.containsKey(StageType.PROVIDER)) {
			providerIdentifier = identifierDict.get(StageType.PROVIDER);
		}
		Identifier locationIdentifier = Identifier.none();
		if (identifierDict.containsKey(StageType.LOCATION)) {
			locationIdentifier = identifierDict.get(StageType.LOCATION);
		}
		Constraints constraintKey = new Constraints(providerIdentifier, locationIdentifier);
		List<Identifier> constrainedIdentifiers = constraintCache.get(constraintKey);
		if (constrainedIdentifiers == null) {
			constrainedIdentifiers = new ArrayList<Identifier>();
			// Example: a provider primitive of 12 and a null location primitive make the API call
			// (subscriber, 12, 0).
			Integer providerId = (Integer)providerIdentifier.getPrimitiveIdentifier();
			if (providerId == null) {
				providerId = 0;
			}
			Integer locationId = (Integer)locationIdentifier.getPrimitiveIdentifier();
			if (locationId == null) {
				locationId = 0;
			}
			List<OnlineSchedulingAppointmentType> appointmentTypeData = PatientReachAPI.getInstance().constrainedAppointmentTypes(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(), providerId, locationId);
			for (OnlineSchedulingAppointmentType appointmentType : appointmentTypeData) {
				constrainedIdentifiers.add(appointmentType.getIdentifier());
			}
			// Stored even when the list is empty, so an empty answer is not fetched again either.
			constraintCache.put(constraintKey, constrainedIdentifiers);
		}
		
		return constrainedIdentifiers;
	}

}
