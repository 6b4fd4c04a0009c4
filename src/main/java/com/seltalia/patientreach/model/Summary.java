/*
 * Wraps a parsed summary map and hands out its subscriber list after turning off PRM-dependent
 * features for subscribers without PRM.
 */
package com.seltalia.patientreach.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Summary {
    private List<Subscriber> allSubscribers;
    private APIConfig apiConfig;

    /**
     * Only the list under "allSubscribers" is kept, replacing the empty list made first; if that
     * key is missing the field is left null.
     */
    public Summary(HashMap<String, List<Subscriber>> parsedSummary) {
        this.allSubscribers = new ArrayList<Subscriber>();
        this.allSubscribers = parsedSummary.get("allSubscribers");
    }

    public APIConfig getApiConfig() {
        return apiConfig;
    }

    /**
     * Changes the subscribers in place on every call. For each one without PRM it clears secure
     * messages and payment details and blanks the publisher name and remote password, so
     * usesPaymentFeatures then returns false for it. Returns the same list, or null.
     */
    public List<Subscriber> getSubscribers() {
        if (this.allSubscribers != null) {
            for (Subscriber subscriber : this.allSubscribers) {
                if (!subscriber.isPrmEnabled()) {
                    subscriber.setSecureMsgsEnabled(false);
                    subscriber.setPaymentDetailsEnabled(false);
                    subscriber.setPublisherName("");
                    subscriber.setRemotePassword("");
                }
            }
        }
        return this.allSubscribers;
    }
}
