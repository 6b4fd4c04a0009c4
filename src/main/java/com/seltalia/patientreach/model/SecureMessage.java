package com.seltalia.patientreach.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Serializable model of one secure message; the copy constructor gives it deep-copied attachments.
 */
public class SecureMessage implements Serializable {

    private int apiUserIdx;
    private int portalMsgIdx;
    private int portalMsgThreadIdx;
    private int subscriberIdx;
    private String subject;
    private String message;
    private int destination;
    private int sentBy;
    private int readBy;
    private DateTime sentDateTime;
    private DateTime readDateTime;
    private List<SecureFile> apiSecureFile;

    public SecureMessage() {
        this.apiSecureFile = new ArrayList<>();
    }

    /**
     * Copies every field; attachments are rebuilt one by one with the SecureFile copy constructor,
     * so changing the copy's file list or its files leaves the source alone. The DateTime fields
     * are shared as they are.
     */
    public SecureMessage(SecureMessage copy) {
        this.subject = copy.subject;
        this.message = copy.message;
        this.destination = copy.destination;
        this.portalMsgIdx = copy.portalMsgIdx;
        this.portalMsgThreadIdx = copy.portalMsgThreadIdx;
        this.sentBy = copy.sentBy;
        this.readBy = copy.readBy;
        this.sentDateTime = copy.sentDateTime;
        this.readDateTime = copy.readDateTime;
        // A fresh list is needed here; reusing copy.apiSecureFile would let both messages add to
        // the same list.
        this.apiSecureFile = new ArrayList<>();
        for (SecureFile secureFile : copy.apiSecureFile) {
            this.apiSecureFile.add(new SecureFile(secureFile));
        }
        this.apiUserIdx = copy.apiUserIdx;
        this.subscriberIdx = copy.subscriberIdx;
    }

    // Mark: Public

    /**
     * Adds a SecureFile object to the SecureMessage object
     **/
    public void addApiSecureFile(SecureFile f) {
        this.apiSecureFile.add(f);
    }

    /**
     * Returns the list of SecureFile objects that the SecureMessage object has attached to it.
     * An empty list denotes that this SecureMessage object has no attached files.
     **/
    public List<SecureFile> getApiSecureFile() {
        return this.apiSecureFile;
    }

    public int getApiUserIdx() {
        return apiUserIdx;
    }

    /**
     * Returns the Destination of the SecureMessage object
     */
    public Destination getDestination() {
        // Any stored value other than PRACTICE's raw 1 reads back as PATIENT, including 0 on a
        // message whose destination was never set.
        return destination == Destination.PRACTICE.getRaw() ? Destination.PRACTICE : Destination.PATIENT;
    }

    /**
     * Returns the message for the SecureMessage object
     **/
    public String getMessage() {
        return message;
    }

    public int getPortalMsgIdx() {
        return portalMsgIdx;
    }

    public int getPortalMsgThreadIdx() {
        return portalMsgThreadIdx;
    }

    public int getReadBy() {
        return readBy;
    }

    public DateTime getReadDateTime() {
        return readDateTime;
    }

    public int getSentBy() {
        return sentBy;
    }

    public DateTime getSentDateTime() {
        return sentDateTime;
    }

    public String getSubject() {
        return subject;
    }

    public int getSubscriberIdx() {
        return subscriberIdx;
    }

    /**
     * Stores the given list itself, which may be null; after a null, addApiSecureFile and the copy
     * constructor throw NullPointerException.
     */
    public void setApiSecureFile(List<SecureFile> secureFiles) {
        this.apiSecureFile = secureFiles;
    }

    public void setApiUserIdx(int apiUserIdx) {
        this.apiUserIdx = apiUserIdx;
    }

    /**
     * Sets the destination of the SecureMessage object
     * <p/>
     * The recipient of the message can be the practice or patient
     */
    public void setDestination(Destination destination) {
        // Only the raw int is kept, so a null destination throws NullPointerException here.
        this.destination = destination.getRaw();
    }

    /**
     * Sets the message attached to the SecureMessage object
     **/
    public void setMessage(String message) {
        this.message = message;
    }

    public void setPortalMsgIdx(int portalMsgIdx) {
        this.portalMsgIdx = portalMsgIdx;
    }

    public void setPortalMsgThreadIdx(int portalMsgThreadIdx) {
        this.portalMsgThreadIdx = portalMsgThreadIdx;
    }

    public void setReadDateTime(DateTime readDateTime) {
        this.readDateTime = readDateTime;
    }

    public void setSentBy(int sentBy) {
        this.sentBy = sentBy;
    }

    public void setSentDateTime(DateTime sentDateTime) {
        this.sentDateTime = sentDateTime;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSubscriberIdx(int subscriberIdx) {
        this.subscriberIdx = subscriberIdx;
    }

    //Mark: - Internal Enum

    /**
     * Contains source for the destination of a secure message
     */
    public enum Destination {
        PRACTICE(1), // Message will go to the practice
        PATIENT(2); // Message will go to the patient

        private final int raw;

        Destination(int raw) {
            this.raw = raw;
        }

        public int getRaw() {
            return this.raw;
        }
    }
}
