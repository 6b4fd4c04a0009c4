/*
 * Read-only record of one pending card payment: authorized and charged amounts, the authorization
 * time and a card number, with no setters.
 */
package com.seltalia.patientreach.model;

import org.joda.time.DateTime;

public class PendingPayment {

    private double authorized;
    private DateTime authorizedDate;
    private String cardNumber;
    private double charged;

    public double getAuthorized() {
        return authorized;
    }

    public DateTime getAuthorizedDate() {
        return authorizedDate;
    }

    public String getCardNumber() {
        return cardNumber;
    }
    public double getCharged() {
        return charged;
    }
}
