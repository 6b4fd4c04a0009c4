/*
 * Holds an integer key and a string value as a Serializable object, with getters only and no
 * setters.
 */
package com.seltalia.patientreach.model;

import java.io.Serializable;

public class ParticipantEntry implements Serializable {

    private int key;
    private String value;


    public ParticipantEntry() {
    }

    public int getKey() { return key; }
    public String getValue() { return value; }
}
