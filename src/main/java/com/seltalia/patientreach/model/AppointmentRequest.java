/*
 * Plain data holder for an appointment request, pairing user and subscriber indexes with a
 * requested time, a subject and a free-text message. Each field has a plain getter and setter, and
 * no value is checked.
 */
package com.seltalia.patientreach.model;

public class AppointmentRequest {
    /*
    apptRequest = {
      "userIdx": 2345,
      "subscriberIdx": 2345,
      "requestTime":"2015-10-29T01:02:03.111-08:00",
      "subject": "bring teeth",
      "message": "..." }
    */
    private int userIdx;
    private int subscriberIdx;
    /**
     * Kept as text and never parsed here, so the ISO-8601 form shown in the sample above is only
     * followed if callers format it that way.
     */
    private String requestTime;
    private String subject;
    private String message;

    public String getMessage() {
        return message;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public String getSubject() {
        return subject;
    }

    public int getSubscriberIdx() {
        return subscriberIdx;
    }

    public int getUserIdx() {
        return userIdx;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSubscriberIdx(int subscriberIdx) {
        this.subscriberIdx = subscriberIdx;
    }

    public void setUserIdx(int userIdx) {
        this.userIdx = userIdx;
    }
}
