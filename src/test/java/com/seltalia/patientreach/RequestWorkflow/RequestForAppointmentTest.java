/*
 * Drives RequestForAppointment through its type, provider and location stages against a fixed
 * table of offers. The tests check the order in which stages are asked for, that a stage left with
 * one fitting choice fills itself, that undo removes a pick together with what it filled in, and
 * that resetting a stage refits the others. Each stage gets its own delegate from source, which
 * filters OFFERED rows against the choices already made. request wires the three delegates
 * together and loads the first choices before each test.
 */
package com.seltalia.patientreach.RequestWorkflow;

import static org.junit.Assert.*;

import com.seltalia.patientreach.RequestWorkflow.AppointmentStage.State;
import com.seltalia.patientreach.RequestWorkflow.AppointmentStage.StageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

public class RequestForAppointmentTest {
    /** What the practice offers: type, provider, location (as the stand-in's practice 1). */
    private static final Object[][] OFFERED = {{"NEW", 11, 21}, {"FU", 11, 21}, {"FU", 12, 22}, {"PHY", 12, 22}};
    /**
     * Index i here is column i of every OFFERED row, and it is also the key that source(i) is
     * stored under.
     */
    private static final StageType[] STAGES = {StageType.TYPE, StageType.PROVIDER, StageType.LOCATION};

    @Test
    public void stagesComeInOrderAndOneChoiceLeftFillsItself() {
        RequestForAppointment request = request();
        assertEquals(StageType.TYPE, request.getNextUnsetStageType());
        request.setIdentifierForStageType(new Identifier("FU"), StageType.TYPE, true);
        assertEquals(StageType.PROVIDER, request.getNextUnsetStageType());
        request.setIdentifierForStageType(new Identifier(11), StageType.PROVIDER, true);
        assertEquals(StageType.TIME, request.getNextUnsetStageType());
        // FU with provider 11 matches only the row with location 21, so location is filled without
        // a pick and TIME comes next.
        assertChoices(request, "FU", 11, 21);
    }

    @Test
    public void backUndoesTheLastPickWithWhatItFilledIn() {
        RequestForAppointment request = request();
        request.setIdentifierForStageType(new Identifier("FU"), StageType.TYPE, true);
        request.getNextUnsetStageType();
        request.setIdentifierForStageType(new Identifier(11), StageType.PROVIDER, true);
        request.getNextUnsetStageType();
        request.undoToLastUserSelectedStage();
        // The undo drops provider 11 and also the location 21 it caused, so location goes back to
        // unset instead of keeping a value.
        assertChoices(request, "FU", null, null);
        assertEquals(State.UNSET, request.getStageWithStageType(StageType.LOCATION).getState());
        request.undoToLastUserSelectedStage();
        request.undoToLastUserSelectedStage();
        assertChoices(request, null, null, null);
        assertEquals(StageType.TYPE, request.getNextUnsetStageType());
    }

    @Test
    public void changingAStageRefitsTheOthersAndBackRestoresThem() {
        RequestForAppointment request = request();
        request.setIdentifierForStageType(new Identifier("FU"), StageType.TYPE, true);
        request.setIdentifierForStageType(new Identifier(11), StageType.PROVIDER, true);
        request.getNextUnsetStageType();
        request.resetIdentifierForStageType(StageType.TYPE);
        assertSame(request.getStageWithStageType(StageType.TYPE), request.getFirstStageWithState(State.RESET));
        // The reset type is offered all three types, NEW, FU and PHY, not only those that fit
        // provider 11.
        assertEquals(3, request.unconstrainedIdentifiersForStage(request.getStageWithStageType(StageType.TYPE)).size());
        request.setIdentifierForStageType(new Identifier("PHY"), StageType.TYPE, true);
        assertNull(request.getNextUnchangedStage());
        // PHY is offered only with provider 12 and location 22, so both earlier values are
        // replaced and no stage is left unchanged.
        assertChoices(request, "PHY", 12, 22);
        request.undoToLastUserSelectedStage();
        // The first undo goes back to the reset state: type is empty, and the old provider and
        // location are restored.
        assertChoices(request, null, 11, 21);
        request.undoToLastUserSelectedStage();
        assertChoices(request, "FU", 11, 21);
    }

    /**
     * A null expectation becomes new Identifier(null), so it passes only when the stage's
     * identifier equals that empty identifier.
     */
    private static void assertChoices(RequestForAppointment request, Object type, Object provider, Object location) {
        Object[] expected = {type, provider, location};
        for (int i = 0; i < STAGES.length; i++)
            assertEquals(new Identifier(expected[i]), request.getStageWithStageType(STAGES[i]).getIdentifier());
    }

    private static RequestForAppointment request() {
        LinkedHashMap<StageType, RequestWorkflowDataSourceDelegate> sources = new LinkedHashMap<>();
        for (int i = 0; i < STAGES.length; i++)
            sources.put(STAGES[i], source(i));
        RequestForAppointment request = new RequestForAppointment(1, 501, sources);
        // With OFFERED, no column has a single value at the start, so every test begins with all
        // three stages empty.
        request.getAllIdentifiablesForStages();
        request.setForegoneChoices();
        return request;
    }

    /** The choices in one column of OFFERED that fit the other stages' choices. */
    private static RequestWorkflowDataSourceDelegate source(final int column) {
        return new RequestWorkflowDataSourceDelegate() {
            public List<Identifiable> allIdentifiables() {
                List<Identifiable> all = new ArrayList<>();
                // An empty map of choices lets every row through, which gives the column's
                // distinct values, for example NEW, FU and PHY for the type column.
                for (Identifier identifier : constrainedIdentifiersForStageType(STAGES[column], new HashMap<StageType, Identifier>()))
                    all.add(() -> identifier);
                return all;
            }

            public List<Identifier> constrainedIdentifiersForStageType(StageType stageType, HashMap<StageType, Identifier> chosen) {
                List<Identifier> fitting = new ArrayList<>();
                rows:
                for (Object[] row : OFFERED) {
                    for (int i = 0; i < STAGES.length; i++) {
                        Identifier other = chosen.get(STAGES[i]);
                        // A row is skipped when another stage holds a real choice that differs
                        // from the row; a null or Identifier.none() choice matches any row. With
                        // type FU chosen, the provider column keeps 11 and 12; with PHY, only 12.
                        if (i != column && other != null && !other.equals(Identifier.none()) && !other.equals(new Identifier(row[i])))
                            continue rows;
                    }
                    // Duplicates are dropped in OFFERED order, so FU, which fits two rows, is
                    // listed once.
                    if (!fitting.contains(new Identifier(row[column])))
                        fitting.add(new Identifier(row[column]));
                }
                return fitting;
            }
        };
    }
}
