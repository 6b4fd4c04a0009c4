/*
 * Contract for objects that expose an Identifier for matching against stage choices.
 */
package com.seltalia.patientreach.RequestWorkflow;

public interface Identifiable {
    Identifier getIdentifier();
}
