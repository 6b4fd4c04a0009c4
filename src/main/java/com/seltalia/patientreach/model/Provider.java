package com.seltalia.patientreach.model;

/**
 * Element of Subscriber.providers; no field is read.
 */
public class Provider {
}
