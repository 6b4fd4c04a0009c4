/*
 * Supplies a stage's choices: all its identifiables, and the identifiers still allowed given
 * identifiers chosen for other stages.
 */
package com.seltalia.patientreach.RequestWorkflow;

import com.seltalia.patientreach.RequestWorkflow.AppointmentStage.StageType;

import java.util.HashMap;
import java.util.List;

public interface RequestWorkflowDataSourceDelegate {
	
	List<Identifiable> allIdentifiables();
	List<Identifier> constrainedIdentifiersForStageType(StageType stageType, HashMap<StageType, Identifier> identifierDict);

}
