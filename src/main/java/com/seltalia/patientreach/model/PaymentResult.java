/*
 * Wraps a raw payment status integer and turns it into a readable name using the codes in
 * PaymentResultType.
 */
package com.seltalia.patientreach.model;

public class PaymentResult {

    private int status;

    public String getResultName() {
        String resultName;

        // Compares against each enum code in turn; any value outside 0 to 4 also reads as
        // "Unknown", the same name as code 0.
        if (status == PaymentResultType.UNKNOWN.getRaw())
            resultName = "Unknown";
        else if (status == PaymentResultType.PENDING.getRaw())
            resultName = "Pending";
        else if (status == PaymentResultType.SUCCESS.getRaw())
            resultName = "Success";
        else if (status == PaymentResultType.FAILURE.getRaw())
            resultName = "Failure";
        else if (status == PaymentResultType.ERROR.getRaw())
            resultName = "Error";
        else
            resultName = "Unknown";

        return resultName;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Gives each status a fixed integer code from 0 to 4.
     */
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
