/*
 * Holds an account's balances, pending total, account items and pending payments, exposing each
 * through a getter.
 */
package com.seltalia.patientreach.model;

import java.util.ArrayList;
import java.util.List;

public class PaymentSummary {

    /**
     * Both lists start empty rather than null, and the getters return these same list objects, so
     * changes made by callers show up here.
     */
    private List<AccountItem> accountItems = new ArrayList<>();
    private double adjAmtBalance;
    private double amtBalance;
    private double pending;
    private List<PendingPayment> pendingPayments = new ArrayList<>();

    public List<AccountItem> getAccountItems() {
        return accountItems;
    }

    public double getAdjAmtBalance() {
        return adjAmtBalance;
    }

    public double getAmtBalance() {
        return amtBalance;
    }

    public double getPending() {
        return pending;
    }

    public List<PendingPayment> getPendingPayments() {
        return pendingPayments;
    }
}
