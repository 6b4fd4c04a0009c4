/*
 * Holds one appointment request: the ordered stages, a cache of every stage's full option list,
 * and a history of which stage types received entries and which of those were user picks. Methods
 * walk the stages in order to find the next one to ask about, auto-filling any stage left with
 * exactly one option. Undo rolls stages back to the last user pick. getAllIdentifiablesForStages
 * must run before any method that reads the option cache, because those methods look up lists it
 * stores.
 */
package com.seltalia.patientreach.RequestWorkflow;

import com.seltalia.patientreach.model.AppointmentTimeSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestForAppointment {
    /**
     * Full option list per stage type, filled by getAllIdentifiablesForStages. Lookups assume an
     * entry exists for the type.
     */
    private HashMap<AppointmentStage.StageType, List<Identifiable>> allIdentifiables = new HashMap<>();
    private int mobileUserIdx;
    private AppointmentTimeSlot timeSlot;
    private int subscriberIdx;
    private final List<AppointmentStage> stages = new ArrayList();
    /**
     * Stage types in the order entries were pushed onto their stages, whether automatic or by the
     * user. Undo walks it backwards and pops one stage entry per element.
     */
    private final List<AppointmentStage.StageType> stageHistory = new ArrayList();
    /**
     * Positions in stageHistory where a user pick was recorded. Each is a point that undo rolls
     * back to.
     */
    private List<Integer> userSelectedStageHistoryIndices = new ArrayList();

    /**
     * Creates one stage per map entry in the map's insertion order, which fixes the order every
     * scan below follows.
     */
    RequestForAppointment(int subscriberIdx, int mobileUserIdx, LinkedHashMap<AppointmentStage.StageType, RequestWorkflowDataSourceDelegate> requestWorkflowDataSources) {
        this.subscriberIdx = subscriberIdx;
        this.mobileUserIdx = mobileUserIdx;
        for (Map.Entry<AppointmentStage.StageType, RequestWorkflowDataSourceDelegate> entry : requestWorkflowDataSources.entrySet()) {
            AppointmentStage stage = new AppointmentStage(entry.getKey(), entry.getValue());
            this.stages.add(stage);
        }
    }

    private List<AppointmentStage> getStagesExcludingStage(AppointmentStage excludedStage) {
        List<AppointmentStage> stages = new ArrayList<>();
        for (AppointmentStage stage : this.stages) {
            if (!stage.getStageType().equals(excludedStage.getStageType())) {
                stages.add(stage);
            }
        }
        return stages;
    }

    /**
     * Collapses each stage's history to a single SET entry holding its current identifier, or none
     * if it had no choice. Earlier undo steps become unreachable afterwards.
     */
    private void markAllStagesAsSet() {
        for (AppointmentStage stage : this.stages) {
            Identifier identifier = stage.getIdentifier();
            stage.clearHistory();
            stage.setIdentifier(identifier);
        }
    }

    public List<Identifier> constrainedIdentifiersByChangedIdentifiersForStage(AppointmentStage stage) {
        List<AppointmentStage> otherStages = getStagesExcludingStage(stage);
        return stage.constrainedIdentifiers(otherStages, AppointmentStage.State.CHANGED);
    }

    public List<Identifier> constrainedIdentifiersBySetIdentifiersForStage(AppointmentStage stage) {
        List<AppointmentStage> otherStages = getStagesExcludingStage(stage);
        return stage.constrainedIdentifiers(otherStages, AppointmentStage.State.SET);
    }

    /**
     * Makes one delegate call per stage. Each result replaces any earlier entry for the same type.
     */
    public void getAllIdentifiablesForStages() {
        for (AppointmentStage stage : this.stages) {
            List<Identifiable> identifiables = stage.allIdentifiables();
            this.allIdentifiables.put(stage.getStageType(), identifiables);
        }
    }

    public AppointmentStage getFirstStageWithState(AppointmentStage.State state) {
        for (AppointmentStage stage : this.stages) {
            if (stage.getState().equals(state)) {
                return stage;
            }
        }
        return null;
    }

    /**
     * Returns the cached identifiable matching the stage's current identifier, or null when
     * nothing matches, for example when the stage holds none.
     */
    public Identifiable getIdentifiableForStageType(AppointmentStage.StageType stageType) {
        AppointmentStage stage = getStageWithStageType(stageType);
        Identifier stageIdentifier = stage.getIdentifier();
        Identifiable identifiable = null;
        List<Identifiable> allIdentifiables = this.allIdentifiables.get(stage.getStageType());
        Iterator<Identifiable> it = allIdentifiables.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Identifiable identifiableToCheck = it.next();
            if (identifiableToCheck.getIdentifier().equals(stageIdentifier)) {
                identifiable = identifiableToCheck;
                break;
            }
        }
        return identifiable;
    }

    public int getMobileUserIdx() {
        return this.mobileUserIdx;
    }

    /**
     * Only SET stages are examined. A still-valid choice is marked CHANGED. An invalid choice is
     * marked CHANGED if it is none, replaced automatically if exactly one option remains, and
     * otherwise the stage is returned for the user to pick. Returns null once every SET stage has
     * been handled.
     */
    public AppointmentStage getNextUnchangedStage() {
        for (AppointmentStage possibleStage : this.stages) {
            if (possibleStage.getState().equals(AppointmentStage.State.SET)) {
                if (isStageValidWithAllOtherIdentifiers(possibleStage)) {
                    possibleStage.markAsChanged();
                    this.stageHistory.add(possibleStage.getStageType());
                } else {
                    // These options are narrowed only by stages already CHANGED, so stages
                    // resolved earlier in the scan narrow the later ones.
                    List<Identifier> possibleIdentifiers = constrainedIdentifiersByChangedIdentifiersForStage(possibleStage);
                    if (possibleStage.getIdentifier().equals(Identifier.none())) {
                        possibleStage.markAsChanged();
                        this.stageHistory.add(possibleStage.getStageType());
                    } else if (possibleIdentifiers.size() == 1) {
                        setIdentifierForStageType(possibleIdentifiers.get(0), possibleStage.getStageType(), false);
                    } else {
                        return possibleStage;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the UNSET stages in order. A stage with exactly one option, given the SET stages, is
     * filled automatically and then narrows later stages as a SET stage. The first stage with zero
     * or several options is returned, or TIME if every stage resolved.
     */
    public AppointmentStage.StageType getNextUnsetStageType() {
        List<Identifier> possibleIdentifiers;
        AppointmentStage.StageType stageType = AppointmentStage.StageType.TIME;
        Iterator<AppointmentStage> it = this.stages.iterator();
        while (true) {
            if (it.hasNext()) {
                AppointmentStage stage = it.next();
                if (stage.getState().equals(AppointmentStage.State.UNSET)) {
                    possibleIdentifiers = constrainedIdentifiersBySetIdentifiersForStage(stage);
                    if (possibleIdentifiers.size() != 1) {
                        stageType = stage.getStageType();
                        break;
                    }
                    setIdentifierForStageType(possibleIdentifiers.get(0), stage.getStageType(), false);
                }
            } else {
                break;
            }
        }
        return stageType;
    }

    /**
     * Returns null when no stage has the given type.
     */
    public AppointmentStage getStageWithStageType(AppointmentStage.StageType stageType) {
        AppointmentStage possibleStage = null;
        for (AppointmentStage stage : this.stages) {
            if (stage.getStageType().equals(stageType)) {
                possibleStage = stage;
            }
        }
        return possibleStage;
    }

    public int getSubscriberIdx() {
        return this.subscriberIdx;
    }

    public AppointmentTimeSlot getTimeSlot() {
        return this.timeSlot;
    }

    /**
     * Keeps the order of constrainedIdentifiers and silently drops any identifier with no cached
     * match. Each identifier maps to the first identifiable that matches it.
     */
    public List<Identifiable> identifiablesConstrainedByIdentifiersForStage(List<Identifier> constrainedIdentifiers, AppointmentStage.StageType stageType) {
        AppointmentStage stage = getStageWithStageType(stageType);
        List<Identifiable> identifiables = this.allIdentifiables.get(stage.getStageType());
        List<Identifiable> constrainedIdentifiables = new ArrayList<>();
        for (Identifier constrainedIdentifier : constrainedIdentifiers) {
            for (Identifiable identifiable : identifiables) {
                if (identifiable.getIdentifier().equals(constrainedIdentifier)) {
                    constrainedIdentifiables.add(identifiable);
                    break;
                }
            }
        }
        return constrainedIdentifiables;
    }

    /**
     * True only when the full, unconstrained option list for the type has more than one entry.
     */
    public boolean isStageTypeChangeable(AppointmentStage.StageType stageType) {
        List<Identifiable> identifiables;
        identifiables = this.allIdentifiables.get(stageType);
        return identifiables.size() > 1;
    }

    /**
     * Checks the stage's current identifier against options narrowed by every other stage's
     * current identifier, whatever their states. A none identifier counts as valid only if the
     * delegate returns a none entry.
     */
    public boolean isStageValidWithAllOtherIdentifiers(AppointmentStage stage) {
        List<AppointmentStage> stages = getStagesExcludingStage(stage);
        List<Identifier> constrainedIdentifiers = stage.constrainedIdentifiers(stages, null);
        Identifier identifier = stage.getIdentifier();
        boolean valid = false;
        Iterator<Identifier> it = constrainedIdentifiers.iterator();
        while (true) {
            if (it.hasNext()) {
                Identifier possibleIdentifier = it.next();
                if (identifier.equals(possibleIdentifier)) {
                    valid = true;
                    break;
                }
            } else {
                break;
            }
        }
        return valid;
    }

    public void resetIdentifierForStageType(AppointmentStage.StageType stageType) {
        // Freezing every stage as SET discards per-stage undo history, so stageHistory and the
        // user indices are cleared to match. The reset is then recorded as a user step at position
        // 0.
        markAllStagesAsSet();
        AppointmentStage stage = getStageWithStageType(stageType);
        this.stageHistory.clear();
        this.userSelectedStageHistoryIndices.clear();
        if (stage != null) {
            stage.reset();
            this.stageHistory.add(stage.getStageType());
            this.userSelectedStageHistoryIndices.add(Integer.valueOf(this.stageHistory.size() - 1));
        }
    }

    /**
     * Any stage whose full option list has exactly one entry is set to that entry and logged in
     * stageHistory, but not as a user pick. This runs on every stage regardless of its current
     * state.
     */
    public void setForegoneChoices() {
        for (AppointmentStage stage : this.stages) {
            List<Identifiable> identifiables = this.allIdentifiables.get(stage.getStageType());
            if (identifiables.size() == 1) {
                stage.setIdentifier(identifiables.get(0).getIdentifier());
                this.stageHistory.add(stage.getStageType());
            }
        }
    }

    /**
     * selectByUser marks the new history position as an undo point. Automatic fills pass false, so
     * undo removes them together with the user pick that led to them.
     */
    public void setIdentifierForStageType(Identifier identifier, AppointmentStage.StageType stageType, boolean selectByUser) {
        AppointmentStage stage = getStageWithStageType(stageType);
        stage.setIdentifier(identifier);
        this.stageHistory.add(stage.getStageType());
        if (selectByUser) {
            this.userSelectedStageHistoryIndices.add(Integer.valueOf(this.stageHistory.size() - 1));
        }
    }

    public void setTimeSlot(AppointmentTimeSlot aTimeSlot) {
        this.timeSlot = aTimeSlot;
    }

    /**
     * True as soon as one stage is RESET or CHANGED, scanning in stage order.
     */
    public boolean someIdentifiersResetOrChanged() {
        for (AppointmentStage stage : this.stages) {
            if (stage.getState().equals(AppointmentStage.State.RESET) || stage.getState().equals(AppointmentStage.State.CHANGED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one stage has no choice recorded in its history.
     */
    public boolean someIdentifiersUnset() {
        for (AppointmentStage stage : this.stages) {
            if (stage.getState().equals(AppointmentStage.State.UNSET)) {
                return true;
            }
        }
        return false;
    }

    public List<Identifier> unconstrainedIdentifiersForStage(AppointmentStage stage) {
        return stage.unconstrainedIdentifiers();
    }

    /**
     * Pops history entries from the end down to and including the last user-picked position,
     * undoing one stage entry for each, then drops that undo point. For example, history PROVIDER,
     * LOCATION, TYPE with last user index 1 undoes TYPE, then LOCATION, leaving PROVIDER. Does
     * nothing when there is no user pick.
     */
    public void undoToLastUserSelectedStage() {
        if (this.userSelectedStageHistoryIndices.size() > 0) {
            int baseStage = this.userSelectedStageHistoryIndices.get(this.userSelectedStageHistoryIndices.size() - 1).intValue();
            for (int i = this.stageHistory.size() - 1; i >= baseStage; i--) {
                AppointmentStage stage = getStageWithStageType(this.stageHistory.get(i));
                stage.undoChoice();
                this.stageHistory.remove(i);
            }
            this.userSelectedStageHistoryIndices.remove(this.userSelectedStageHistoryIndices.size() - 1);
        }
    }
}
