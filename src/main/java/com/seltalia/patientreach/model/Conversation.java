/*
 * Holds a message conversation as a list of secure message threads plus its participants.
 */
package com.seltalia.patientreach.model;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private List<SecureMessageThread> apiSecureMsgThread;
    private List<ParticipantEntry> participants;

    /**
     * Both lists start empty, and the getters return the live lists, so callers fill them in
     * place.
     */
    public Conversation() {
        apiSecureMsgThread = new ArrayList<SecureMessageThread>();
        participants = new ArrayList<ParticipantEntry>();
    }

    public List<SecureMessageThread> getApiSecureMsgThread() {
        return apiSecureMsgThread;
    }

    public List<ParticipantEntry> getParticipants() {
        return participants;
    }
}
