package com.seltalia.patientreach.model;

/**
 * Body of a CardConnect payment: the tokenized card, holder details and the amount in cents.
 */
public class CardConnectPayment {

    private String account;
    private String cvv2;
    private String name;
    private String postal;
    private String expiry;
    private int amount;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCvv2(String cvv2) {
        this.cvv2 = cvv2;
    }

    /**
     * "MMYY".
     */
    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }
}
