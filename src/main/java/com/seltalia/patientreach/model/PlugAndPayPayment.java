/*
 * Records one card payment's authorized amount and time, card number, comment, result text and
 * status. The status is stored as the raw integer of this class's own PaymentResultType, which is
 * separate from the enum in PaymentResult though it uses the same codes. getStatus turns the
 * integer back into the enum. Two setters accept the authorization time either as a DateTime or as
 * text to parse.
 */
package com.seltalia.patientreach.model;

import org.joda.time.DateTime;

public class PlugAndPayPayment {

    private double authorized;
    private DateTime authorizedDate;
    private String cardNumber;
    private String comment;
    private String singularResult;
    private int status;

    public double getAuthorized() {
        return authorized;
    }

    public DateTime getAuthorizedDate() {
        return authorizedDate;
    }

    public String getCardNumber () {
        return cardNumber;
    }

    public String getComment () {
        return comment;
    }

    public String getSingularResult () {
        return singularResult;
    }

    public PaymentResultType getStatus() {
        // Matches the stored code against each constant; a code outside 0 to 4 falls back to
        // UNKNOWN, and so does a new instance whose status is still 0.
        if (status == PaymentResultType.UNKNOWN.getRaw())
            return PaymentResultType.UNKNOWN;
        else if (status == PaymentResultType.PENDING.getRaw())
            return PaymentResultType.PENDING;
        else if (status == PaymentResultType.SUCCESS.getRaw())
            return PaymentResultType.SUCCESS;
        else if (status == PaymentResultType.FAILURE.getRaw())
            return PaymentResultType.FAILURE;
        else if (status == PaymentResultType.ERROR.getRaw())
            return PaymentResultType.ERROR;
        else
            return PaymentResultType.UNKNOWN;
    }

    public void setAuthorized(double authorized) {
        this.authorized = authorized;
    }

    /**
     * Joda's DateTime(Object) constructor parses an ISO 8601 date-time string; other text throws
     * IllegalArgumentException and leaves the old value in place.
     */
    public void setAuthorizedDate(String authorizedDate) throws IllegalArgumentException {
        this.authorizedDate = new DateTime(authorizedDate);
    }

    public void setAuthorizedDate(DateTime authorizedDate) {
        this.authorizedDate = authorizedDate;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Writes the same status field as setStatus.
     */
    public void setDestination(PaymentResultType type) {
        this.status = type.getRaw();
    }

    public void setSingularResult(String singularResult) {
        this.singularResult = singularResult;
    }

    public void setStatus(PaymentResultType type) {
        this.status = type.getRaw();
    }

    public enum PaymentResultType {
        UNKNOWN(0),
        PENDING(1),
        SUCCESS(2),
        FAILURE(3),
        ERROR(4);

        private final int raw;

        private PaymentResultType(int raw) {
            this.raw = raw;
        }

        public int getRaw() {
            return raw;
        }
    }
}
