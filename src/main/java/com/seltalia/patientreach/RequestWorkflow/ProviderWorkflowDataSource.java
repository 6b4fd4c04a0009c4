/*
 * Supplies provider identifiers from the scheduling API, narrowed by the chosen location and
 * appointment type. Results are memoized per location and type pair for the object's lifetime, so
 * repeated queries with the same constraints make one API call. allIdentifiables fetches the
 * unfiltered list on every call, without caching.
 */
package com.seltalia.patientreach.RequestWorkflow;

import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.OnlineSchedulingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProviderWorkflowDataSource implements RequestWorkflowDataSourceDelegate {
    /**
     * Keyed by the location and type pair. A cached empty list still counts as a hit, because only
     * a null lookup triggers a fetch.
     */
    private HashMap<Constraints, List<Identifier>> constraintCache = new HashMap<>();

    @Override
    public List<Identifier> constrainedIdentifiersForStageType(AppointmentStage.StageType stageType, HashMap<AppointmentStage.StageType, Identifier> otherIdentifiers) {
        // A missing map key becomes none, so an absent location and an explicit none location
        // share one cache entry.
        Identifier locationIdentifier = Identifier.none();
        if (otherIdentifiers.containsKey(AppointmentStage.StageType.LOCATION)) {
            locationIdentifier = otherIdentifiers.get(AppointmentStage.StageType.LOCATION);
        }
        Identifier appointmentTypeIdentifier = Identifier.none();
        if (otherIdentifiers.containsKey(AppointmentStage.StageType.TYPE)) {
            appointmentTypeIdentifier = otherIdentifiers.get(AppointmentStage.StageType.TYPE);
        }
        Constraints constraints = new Constraints(locationIdentifier, appointmentTypeIdentifier);
        List<Identifier> constrainedIdentifiers = this.constraintCache.get(constraints);
        if (constrainedIdentifiers == null) {
            constrainedIdentifiers = new ArrayList<>();
            // A none location yields a null index, which is sent to the API as 0. The type
            // identifier's value is cast to String and passed through unchanged, so a none type is
            // sent as null.
            Integer locationIdx = (Integer) locationIdentifier.getPrimitiveIdentifier();
            if (locationIdx == null) {
                locationIdx = 0;
            }
            List<OnlineSchedulingProvider> providers = PatientReachAPI.getInstance().constrainedAppointmentProviders(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(), locationIdx, (String) appointmentTypeIdentifier.getPrimitiveIdentifier());
            for (OnlineSchedulingProvider provider : providers) {
                constrainedIdentifiers.add(provider.getIdentifier());
            }
            this.constraintCache.put(constraints, constrainedIdentifiers);
        }
        return constrainedIdentifiers;
    }

    @Override
    public List<Identifiable> allIdentifiables() {
        List<Identifiable> providers = new ArrayList<>();
        // The unfiltered list uses location index 0 and a null type, the same arguments a fully
        // unconstrained query sends.
        List<OnlineSchedulingProvider> onlineProviders = PatientReachAPI.getInstance().constrainedAppointmentProviders(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(), 0, null);
        for (OnlineSchedulingProvider provider : onlineProviders) {
            providers.add(provider);
        }
        return providers;
    }
}
