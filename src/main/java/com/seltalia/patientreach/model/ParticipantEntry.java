package com.seltalia.patientreach.model;

/**
 * Key and value are assigned only by deserialization; there are no setters.
 */
public class ParticipantEntry {

    private int key;
    private String value;


    public ParticipantEntry() {
    }

    public int getKey() { return key; }
    public String getValue() { return value; }
}
