/*
 * Supplies location identifiers from the scheduling API, narrowed by the chosen provider and
 * appointment type. Results are memoized per provider and type pair for the object's lifetime, so
 * repeated queries with the same constraints make one API call. allIdentifiables fetches the
 * unfiltered list on every call, without caching.
 */
package com.seltalia.patientreach.RequestWorkflow;

import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.OnlineSchedulingLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationWorkflowDataSource implements RequestWorkflowDataSourceDelegate {
    /**
     * Keyed by the provider and type pair. A cached empty list still counts as a hit, because only
     * a null lookup triggers a fetch.
     */
    private HashMap<Constraints, List<Identifier>> constraintCache = new HashMap<>();

    @Override
    public List<Identifier> constrainedIdentifiersForStageType(AppointmentStage.StageType stageType, HashMap<AppointmentStage.StageType, Identifier> otherIdentifiers) {
        // A missing map key becomes none, so an absent provider and an explicit none provider
        // share one cache entry.
        Identifier providerIdentifier = Identifier.none();
        if (otherIdentifiers.containsKey(AppointmentStage.StageType.PROVIDER)) {
            providerIdentifier = otherIdentifiers.get(AppointmentStage.StageType.PROVIDER);
        }
        Identifier appointmentTypeIdentifier = Identifier.none();
        if (otherIdentifiers.containsKey(AppointmentStage.StageType.TYPE)) {
            appointmentTypeIdentifier = otherIdentifiers.get(AppointmentStage.StageType.TYPE);
        }
        Constraints constraints = new Constraints(providerIdentifier, appointmentTypeIdentifier);
        List<Identifier> constrainedIdentifiers = this.constraintCache.get(constraints);
        if (constrainedIdentifiers == null) {
            constrainedIdentifiers = new ArrayList<>();
            // A none provider yields a null index, which is sent to the API as 0. The type
            // identifier's value is cast to String and passed through unchanged, so a none type is
            // sent as null.
            Integer providerIdx = (Integer) providerIdentifier.getPrimitiveIdentifier();
            if (providerIdx == null) {
                providerIdx = 0;
            }
            List<OnlineSchedulingLocation> locations = PatientReachAPI.getInstance().constrainedAppointmentLocations(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(), providerIdx, (String) appointmentTypeIdentifier.getPrimitiveIdentifier());
            for (OnlineSchedulingLocation location : locations) {
                constrainedIdentifiers.add(location.getIdentifier());
            }
            this.constraintCache.put(constraints, constrainedIdentifiers);
        }
        return constrainedIdentifiers;
    }

    @Override
    public List<Identifiable> allIdentifiables() {
        List<Identifiable> locations = new ArrayList<>();
        // The unfiltered list uses provider index 0 and a null type, the same arguments a fully
        // unconstrained query sends.
        List<OnlineSchedulingLocation> onlineLocations = PatientReachAPI.getInstance().constrainedAppointmentLocations(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(), 0, null);
        for (OnlineSchedulingLocation location : onlineLocations) {
            locations.add(location);
        }
        return locations;
    }
}
