package com.seltalia.patientreach.model;

import org.joda.time.DateTime;

/**
 * One ledger line of a payment summary; a negative adjAmount is a credit.
 */
public class AccountItem {

    private String description;
    private DateTime createdDate;
    private double adjAmount;

    public double getAdjAmount() {
        return adjAmount;
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }

    public String getDescription() {
        return description;
    }
}
