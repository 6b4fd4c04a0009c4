/*
 * Tracks one booking stage as two parallel histories: the identifiers chosen and the state
 * recorded with each. The last entry of each is the current choice and state, and undoChoice pops
 * one step from both. setIdentifier, markAsChanged and reset each push one entry onto both lists,
 * so the lists stay the same length. Candidate identifiers come from the stage's data-source
 * delegate, optionally narrowed by the other stages' identifiers.
 */
package com.seltalia.patientreach.RequestWorkflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppointmentStage {
    private final StageType stageType;
    /**
     * Entry i is the state recorded together with identifiers entry i. Empty lists read as UNSET
     * and none.
     */
    private List<State> states = new ArrayList();
    private List<Identifier> identifiers = new ArrayList();
    private RequestWorkflowDataSourceDelegate dataSourceDelegate = null;

    public enum State {
        UNSET,
        SET,
        RESET,
        CHANGED
    }

    public enum StageType {
        PROVIDER,
        LOCATION,
        TYPE,
        TIME
    }

    AppointmentStage(StageType stageType, RequestWorkflowDataSourceDelegate dataSourceDelegate) {
        this.stageType = stageType;
        this.states.add(State.UNSET);
        this.identifiers.add(Identifier.none());
        this.dataSourceDelegate = dataSourceDelegate;
    }

    /**
     * Maps each other stage's type to its identifier. When a state is given, a stage not currently
     * in that state contributes none, so only stages in that state, such as CHANGED ones, narrow
     * the result. A null state uses every stage's current identifier.
     */
    public List<Identifier> constrainedIdentifiers(List<AppointmentStage> otherStages, State state) {
        HashMap<StageType, Identifier> otherIdentifiers = new HashMap<>();
        for (AppointmentStage otherStage : otherStages) {
            if (state == null) {
                otherIdentifiers.put(otherStage.getStageType(), otherStage.getIdentifier());
            } else {
                otherIdentifiers.put(otherStage.getStageType(), otherStage.getIdentifierForState(state));
            }
        }
        return this.dataSourceDelegate.constrainedIdentifiersForStageType(getStageType(), otherIdentifiers);
    }

    /**
     * Leaves both histories empty, so getState reports UNSET and getIdentifier reports none until
     * the next push.
     */
    public void clearHistory() {
        this.identifiers.clear();
        this.states.clear();
    }

    public void markAsChanged() {
        this.identifiers.add(getIdentifier());
        this.states.add(State.CHANGED);
    }

    public void reset() {
        this.identifiers.add(Identifier.none());
        this.states.add(State.RESET);
    }

    /**
     * The first choice on an UNSET stage records SET. Any later choice, including one after RESET,
     * records CHANGED.
     */
    public void setIdentifier(Identifier identifier) {
        this.identifiers.add(identifier);
        if (getState().equals(State.UNSET)) {
            this.states.add(State.SET);
        } else {
            this.states.add(State.CHANGED);
        }
    }

    public void undoChoice() {
        if (this.identifiers.size() > 0) {
            this.identifiers.remove(this.identifiers.size() - 1);
        }
        if (this.states.size() > 0) {
            this.states.remove(this.states.size() - 1);
        }
    }

    public List<Identifier> unconstrainedIdentifiers() {
        return this.dataSourceDelegate.constrainedIdentifiersForStageType(getStageType(), new HashMap<>());
    }

    public List<Identifiable> allIdentifiables() {
        return this.dataSourceDelegate.allIdentifiables();
    }

    public Identifier getIdentifier() {
        return this.identifiers.size() == 0 ? Identifier.none() : this.identifiers.get(this.identifiers.size() - 1);
    }

    public Identifier getIdentifierForState(State state) {
        Identifier identifier = getIdentifier();
        return !state.equals(getState()) ? Identifier.none() : identifier;
    }

    public StageType getStageType() {
        return this.stageType;
    }

    public State getState() {
        return this.states.size() == 0 ? State.UNSET : this.states.get(this.states.size() - 1);
    }
}
